/*
 * An EditText that holds plain markdown text, with mentions kept as URLSpans over the person's
 * name. The markdown getter turns those spans into [name](url) when the body is read out. The
 * toolbar wired in by setMarkdownToolbar wraps the selection in style markers. The screen's
 * listener hears of a cleared body and of a non-empty selection.
 */
package com.vallelix.ui.view.markdown

import android.content.Context
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.URLSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.vallelix.ui.view.markdown.controls.MarkdownEditorEvent
import com.vallelix.ui.view.markdown.controls.MarkdownToolbar
import io.noties.markwon.Markwon

/** The markdown editor: plain text with markdown markers; mentions are links, written out as `[name](url)`. */
class MarkdownEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    private var markwon: Markwon? = null
    /**
     * Starts as a no-op, so events fired before a listener is set are dropped.
     */
    private var listener: (MarkdownEditorEvent) -> Unit = {}

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit, so deleting the last character reports OnBodyCleared each
                // time the body becomes empty.
                if (s.isNullOrEmpty()) listener(MarkdownEditorEvent.OnBodyCleared)
            }
        })
    }

    /** The body as markdown: each mention link becomes `[name](url)`. */
    val markdown: String
        get() {
            val text = text ?: return ""
            val out = StringBuilder(text)
            // Spans are rewritten from the last one backwards, so each replacement only shifts
            // text after the spans still to do. In "hi Ann and Bo", Bo (11..13) is replaced first,
            // and Ann's offsets 3..6 stay valid.
            text.getSpans(0, text.length, URLSpan::class.java).sortedByDescending { text.getSpanStart(it) }.forEach {
                val start = text.getSpanStart(it)
                val end = text.getSpanEnd(it)
                out.replace(start, end, "[${text.subSequence(start, end)}](${it.url})")
            }
            return out.toString()
        }

    fun setMarkwon(markwon: Markwon) {
        this.markwon = markwon
    }

    fun setMarkdownEditorEventListener(listener: (MarkdownEditorEvent) -> Unit) {
        this.listener = listener
    }

    /**
     * The closing marker is inserted at the larger index first, so the smaller index still points
     * at the right place. In "abcdefg" with selection 2..5 and "**", the result is "ab**cde**fg".
     * A missing selection (-1) counts as 0.
     */
    fun setMarkdownToolbar(toolbar: MarkdownToolbar) {
        toolbar.onStyle = { marker ->
            val start = selectionStart.coerceAtLeast(0)
            val end = selectionEnd.coerceAtLeast(0)
            text?.insert(maxOf(start, end), marker)
            text?.insert(minOf(start, end), marker)
        }
    }

    /** Replaces [start]..[end] with [name], linked to [url]. */
    fun addMentionSpan(name: String, url: String, start: Int, end: Int) {
        val text = text ?: return
        // The name gets a trailing space. The link covers only the name, and
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the link. For "Ann" at 4
        // the span is 4..7 and the cursor lands at 8, after the space.
        text.replace(start, end, "$name ")
        text.setSpan(URLSpan(url), start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSelection(start + name.length + 1)
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // A plain cursor move has equal ends and raises nothing.
        if (selStart != selEnd) listener(MarkdownEditorEvent.OnTextSelected)
    }
}
