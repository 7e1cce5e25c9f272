package com.vallelix.controller.adapter.delegates.renderers

import android.widget.TextView
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.HasBody
import com.vallelix.ui.view.customView.htmlTextView.HtmlTextView

/** An HTML body in full (no "read more"); files named in it are shown by their mime types. */
class HtmlBodyRenderer(
    private val messageBody: HtmlTextView,
    private val readMore: TextView,
) : Renderer<HasBody> {
    private var attachmentNameToMimeTypeMap: Map<String, String> = emptyMap()

    fun setAttachmentNameToMimeTypeMap(map: Map<String, String>) {
        attachmentNameToMimeTypeMap = map
    }

    override fun render(item: HasBody) {
        messageBody.setFileMapping(attachmentNameToMimeTypeMap)
        messageBody.setHtml(item.body.text)
        readMore.setVisible(false)
    }
}
