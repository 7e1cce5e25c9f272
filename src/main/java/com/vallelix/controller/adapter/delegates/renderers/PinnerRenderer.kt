/*
 * Shows the pinned strip when pinnedBy is set, and keeps the pin icon's visibility in a field.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.vallelix.ui.models.HasPinner
import nl.vallelix.spar.R

/** The "pinned by X" strip of a pinned message. */
class PinnerRenderer(
    private val pinContainer: View,
    private val pinnerNameView: TextView,
    private val pinIconView: View,
) : Renderer<HasPinner> {

    /**
     * Stored so that each render reapplies the last choice; the icon shows until
     * isMoreIconVisible(false) is called.
     */
    private var moreIconVisible = true

    fun isMoreIconVisible(visible: Boolean) {
        moreIconVisible = visible
        pinIconView.isVisible = visible
    }

    override fun render(item: HasPinner) {
        pinContainer.isVisible = item.pinnedBy != null
        // A null pinnedBy sets the text to null.
        pinnerNameView.text = item.pinnedBy?.let { pinnerNameView.context.getString(R.string.PINNED_BY, it) }
        pinIconView.isVisible = moreIconVisible
    }
}
