package com.vallelix.controller.adapter.delegates.renderers

import android.widget.TextView
import androidx.core.view.isVisible

/** Who a message went to (a group's or the network's name); hidden when unknown. */
class RecipientRenderer(private val label: TextView) {
    fun render(recipientsBadge: String?) {
        label.text = recipientsBadge
        label.isVisible = !recipientsBadge.isNullOrEmpty()
    }
}
