/*
 * Renders HTML with the platform parser into an Aztec text view, then adds tap spans. setHtml
 * first collects the attributes of each <video> tag with a regex. A tag handler puts a placeholder
 * in the text and covers it with a video span. Afterwards each image gets a clickable span. When
 * link taps are enabled, each URL span is replaced by one that calls the listener.
 */
package com.vallelix.ui.view.customView.htmlTextView

import android.content.Context
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import androidx.core.text.HtmlCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.wordpress.aztec.AztecAttributes
import org.wordpress.aztec.AztecText
import org.wordpress.aztec.spans.AztecVideoSpan
import org.xml.sax.XMLReader
import com.vallelix.extensions.getVideoEid

/**
 * A text view that shows HTML (links clickable). Images and videos (`<video>` with its attributes) are
 * tappable through Aztec's listeners; with link taps enabled, links go to the listener instead.
 */
class HtmlTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AztecText(context, attrs, defStyleAttr) {

    /**
     * Read only while setHtml runs; changing it later does not affect text that is already set.
     */
    var isLinkTapEnabled = false
    private var linkTappedListener: ((String) -> Unit)? = null

    /** Mime type of each file named in the HTML, by name. */
    var fileMapping: Map<String, String?> = emptyMap()
        private set

    val videoSpans: List<AztecVideoSpan>
        get() = (text as? Spannable)?.let { it.getSpans(0, it.length, AztecVideoSpan::class.java).toList() }.orEmpty()

    /** The eids of the videos the HTML shows inline. */
    val videoEids: List<String>
        get() = videoSpans.mapNotNull { it.attributes.getVideoEid() }

    init {
        movementMethod = LinkMovementMethod.getInstance()
    }

    fun setFileMapping(mapping: Map<String, String?>) {
        fileMapping = mapping
    }

    /** Link taps go to [listener] while [owner] lives. */
    fun setLinkTappedListener(owner: LifecycleOwner, listener: (String) -> Unit) {
        linkTappedListener = listener
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                linkTappedListener = null
            }
        })
    }

    fun setHtml(html: String?) {
        val source = html.orEmpty()
        val videos = VIDEO_TAG.findAll(source).map { tag ->
            AztecAttributes().apply { ATTRIBUTE.findAll(tag.groupValues[1]).forEach { setValue(it.groupValues[1], it.groupValues[2]) } }
        }.iterator()
        var videoStart = 0
        val spanned = HtmlCompat.fromHtml(source, HtmlCompat.FROM_HTML_MODE_COMPACT, null, object : Html.TagHandler {
            override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
                if (!tag.equals("video", ignoreCase = true)) return
                if (opening) {
                    videoStart = output.length
                    // A one-character placeholder gives the video span text to cover; any content
                    // inside the element lands after it, inside the span.
                    output.append("\u25B6")
                } else if (videos.hasNext()) {
                    // Videos are matched to tags by order: the nth closing tag gets the nth
                    // attribute set. When none are left, the placeholder stays without a span.
                    output.setSpan(AztecVideoSpan(videos.next()) { videoTapListener?.onVideoTapped(it) },
                        videoStart, output.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }) as Spannable
        spanned.getSpans(0, spanned.length, ImageSpan::class.java).forEach { image ->
            val attributes = AztecAttributes().apply { setValue("src", image.source.orEmpty()) }
            // Only the image source reaches the listener, with 0 and 0 as the remaining arguments.
            spanned.setSpan(tap { imageTapListener?.onImageTapped(attributes, 0, 0) },
                spanned.getSpanStart(image), spanned.getSpanEnd(image), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (isLinkTapEnabled) {
            spanned.getSpans(0, spanned.length, URLSpan::class.java).forEach { link ->
                spanned.setSpan(tap { linkTappedListener?.invoke(link.url) },
                    spanned.getSpanStart(link), spanned.getSpanEnd(link), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The URL span is removed so a tap reaches only the listener's span and does not
                // open the URL.
                spanned.removeSpan(link)
            }
        }
        // Drops trailing whitespace, such as the newlines left after a closing block tag; it uses
        // subSequence, which keeps the spans of the parsed text.
        text = spanned.trimEnd()
    }

    private fun tap(onTap: () -> Unit) = object : ClickableSpan() {
        override fun onClick(widget: View) = onTap()
    }

    private companion object {
        /**
         * Takes everything after the tag name; ATTRIBUTE reads only double-quoted pairs from it,
         * so <video src="a.mp4" controls> yields only src.
         */
        val VIDEO_TAG = Regex("<video\\b([^>]*)>", RegexOption.IGNORE_CASE)
        val ATTRIBUTE = Regex("([\\w-]+)=\"([^\"]*)\"")
    }
}
