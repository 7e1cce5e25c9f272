/*
 * Builds one spannable header with up to two clickable ranges: the author name, and the recipient
 * after a separator.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.vallelix.ui.models.HasHeader
import com.vallelix.ui.models.Message
import com.vallelix.util.NetworkColors

/** The header line "Author ▸ Recipient": a tap on the author opens them, a tap on the recipient its recipients. */
class TileHeaderRenderer<in T>(
    private val headerView: TextView,
    private val onAuthorClicked: (String) -> Unit = {},
    private val onTextLinkClicked: (Message) -> Unit = {},
) : Renderer<T> where T : HasHeader, T : Message {

    override fun render(item: T) {
        val text = SpannableStringBuilder(item.authorName)
        // The author link covers the whole name and is added only when there is an eid.
        item.authorEid?.let { eid -> text.setSpan(link { onAuthorClicked(eid) }, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        item.recipientName?.let { recipient ->
            text.append(" \u25B8 ")
            // For example, "Ann ▸ Team" puts the author at 0..3 and the recipient at 6..10.
            val start = text.length
            text.append(recipient)
            text.setSpan(link { onTextLinkClicked(item) }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        headerView.text = text
    }

    private fun link(action: () -> Unit) = object : ClickableSpan() {
        override fun onClick(widget: View) = action()
        // Replaces the default link look with primary text color in fake bold.
        override fun updateDrawState(ds: TextPaint) {
            ds.color = NetworkColors.getInstance().defaultPrimaryTextColor
            ds.isFakeBoldText = true
        }
    }
}
