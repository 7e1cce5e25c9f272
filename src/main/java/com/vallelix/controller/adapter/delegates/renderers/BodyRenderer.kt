/*
 * Builds the whole message text as one spannable. It starts with an optional notification line,
 * then the body with each mention's markup reduced to "@Name". Markdown bodies go through Markwon;
 * plain bodies keep their text. Mentions become user links only in plain bodies. Web links become
 * spans that call onUrlClick, whether Markwon created them as URLSpans or they appear as bare
 * http(s) addresses in the final text.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.vallelix.ui.models.HasBody
import com.vallelix.ui.models.Message
import com.vallelix.util.NetworkColors
import io.noties.markwon.Markwon

/**
 * The body of a message: markdown through [markwon] or plain text, its notification line above it,
 * mentions written `@[Name](userEid)` as links to the user and web links reported to [onUrlClick].
 */
class BodyRenderer(
    private val messageBody: TextView,
    private val readMore: TextView,
    private val onUserClick: (String) -> Unit = {},
    private val onUrlClick: (String) -> Unit = {},
    private val markwon: Markwon,
) : Renderer<HasBody> {

    /** The tiles' form: the tile itself opens the message on a tap, and "read more" stays hidden either way. */
    constructor(
        messageBodyTextView: TextView,
        messageReadMoreTextView: TextView,
        userClickListener: (String) -> Unit = {},
        messageClickListener: (Message) -> Unit = {},
        urlClickListener: (String) -> Unit = {},
        isDefaultReadMoreBehavior: Boolean = true,
        markWon: Markwon,
    ) : this(messageBodyTextView, messageReadMoreTextView, userClickListener, urlClickListener, markWon)

    init {
        // Without LinkMovementMethod, the ClickableSpans added below would not receive taps.
        messageBody.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun render(item: HasBody) {
        val body = item.body
        val text = SpannableStringBuilder()
        // The notification line is added only when the flag is set and the text is non-empty; a
        // newline separates it from the body.
        if (body.renderNotification && !body.notification.isNullOrEmpty()) text.append(body.notification).append("\n")
        // Mention offsets are recorded relative to plain, so they are shifted by the
        // notification's length to land in text.
        val start = text.length
        val mentions = mutableListOf<Triple<Int, Int, String>>()
        val plain = StringBuilder()
        var last = 0
        // Copies the text between matches and swaps each mention for "@Name", recording the range
        // of that "@Name" and the eid. For example, "Hi @[Ann](u1)!" gives plain "Hi @Ann", the
        // triple (3, 7, "u1") and last = 13.
        MENTION.findAll(body.text).forEach { match ->
            plain.append(body.text, last, match.range.first)
            val from = plain.length
            plain.append('@').append(match.groupValues[1])
            mentions += Triple(from, plain.length, match.groupValues[2])
            last = match.range.last + 1
        }
        // Adds whatever follows the last mention; with no mentions, last is 0 and the whole body
        // is copied.
        plain.append(body.text.substring(last))
        text.append(if (body.isMarkdown) markwon.toMarkdown(plain.toString()) else plain)
        // Markdown output can differ in length from its input, so the offsets recorded in plain
        // hold only for plain text. Markdown mentions stay unlinked "@Name".
        if (!body.isMarkdown) {
            mentions.forEach { (from, to, eid) ->
                text.setSpan(userSpan(eid), start + from, start + to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // Replaces Markwon's URLSpans with spans over the same range, so a tap goes to onUrlClick
        // instead of URLSpan's own handling.
        text.getSpans(0, text.length, URLSpan::class.java).forEach { span ->
            val from = text.getSpanStart(span)
            val to = text.getSpanEnd(span)
            text.removeSpan(span)
            text.setSpan(urlSpan(span.url), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        URL.findAll(text).forEach { match ->
            if (text.getSpans(match.range.first, match.range.last + 1, ClickableSpan::class.java).isEmpty()) {
                text.setSpan(urlSpan(match.value), match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        messageBody.text = text
        messageBody.isVisible = text.isNotEmpty()
        // Read more is always hidden here, whatever the length of the body.
        readMore.isVisible = false
    }

    private fun userSpan(eid: String) = object : ClickableSpan() {
        override fun onClick(widget: View) = onUserClick(eid)
        override fun updateDrawState(ds: android.text.TextPaint) {
            // Mentions take the network link color. URL spans keep ClickableSpan's default link
            // styling.
            ds.color = NetworkColors.getInstance().networkLinkColor
        }
    }

    private fun urlSpan(url: String) = object : ClickableSpan() {
        override fun onClick(widget: View) = onUrlClick(url)
    }

    private companion object {
        /**
         * Group 1 is the display name and group 2 is the user eid.
         */
        val MENTION = Regex("""@\[([^\]]+)]\(([^)]+)\)""")
        val URL = Regex("""https?://\S+""")
    }
}
