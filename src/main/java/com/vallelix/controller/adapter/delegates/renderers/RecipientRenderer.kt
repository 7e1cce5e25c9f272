package com.vallelix.controller.adapter.delegates.renderers

import android.widget.TextView
import com.vallelix.extensions.setVisible

/** Where a message was posted (its recipients' name, a link to the list); hidden when not known. */
class RecipientRenderer(private val recipientLabel: TextView) : Renderer<String?> {
    override fun render(item: String?) {
        recipientLabel.text = item
        // Null and empty both hide the label.
        recipientLabel.setVisible(!item.isNullOrEmpty())
    }
}
