package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.vallelix.ui.models.Acknowledgeable
import nl.vallelix.spar.R

/** The "acknowledgement needed" label of a news item, or "acknowledged" once the user has; hidden for other news. */
class AckNewsLabelRenderer(
    private val layout: View,
    private val textView: TextView,
    private val isTile: Boolean = false,
) {
    fun render(item: Acknowledgeable) {
        // Tiles drop the label once the user has acknowledged; other layouts keep it and show
        // "acknowledged".
        layout.isVisible = item.isAcknowledgeable && !(isTile && item.isAcknowledgedByUser)
        textView.setText(if (item.isAcknowledgedByUser) R.string.NEWS_ACKNOWLEDGED else R.string.NEWS_ACKNOWLEDGEMENT_NEEDED)
    }
}
