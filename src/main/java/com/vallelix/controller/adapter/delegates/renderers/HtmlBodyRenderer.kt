package com.vallelix.controller.adapter.delegates.renderers

import android.widget.TextView
import androidx.core.view.isVisible
import com.vallelix.ui.models.HasBody
import com.vallelix.ui.view.customView.htmlTextView.HtmlTextView

/** A body written with formatting (HTML), shown by the HTML view with its inline images and videos. */
class HtmlBodyRenderer(
    private val body: HtmlTextView,
    private val readMore: TextView,
) : Renderer<HasBody> {

    /** The mime types of the files the HTML names, by file name. */
    fun setAttachmentNameToMimeTypeMap(map: Map<String, String>) = body.setFileMapping(map)

    override fun render(item: HasBody) {
        // An empty body hides the view; "read more" is always hidden.
        body.setHtml(item.body.text)
        body.isVisible = item.body.text.isNotEmpty()
        readMore.isVisible = false
    }
}
