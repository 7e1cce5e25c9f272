package com.vallelix.ui.models.mappers

import androidx.core.text.HtmlCompat
import com.vallelix.module.data.model.domain.HasBodyModel
import com.vallelix.usecase.model.SearchMessageModel
import javax.inject.Inject

/** What lists of messages share: when one was posted, and a short plain-text preview of its body. */
class CommonMappers @Inject constructor() {

    /** A body as one line of plain text: mentions as "@Name", HTML and line breaks taken out, cut at [maxLength]. */
    data class BodyPreview(val displayText: String, val isCut: Boolean)

    fun timestamp(model: SearchMessageModel): Long = model.createdAt

    fun body(model: HasBodyModel, isHtml: Boolean, maxLength: Int): BodyPreview {
        // Mentions are replaced first, while their markup is intact: "@[Team](g1) hi" becomes
        // "@Team hi".
        var text = MENTION.replace(model.body.orEmpty()) { "@" + it.groupValues[1] }
        if (isHtml) text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT).toString()
        // Collapsing whitespace after HTML decoding also flattens the line breaks the decoding
        // produces.
        text = text.replace(Regex("\\s+"), " ").trim()
        // The ellipsis is added after the cut, so a cut preview can be maxLength + 1 characters
        // long.
        return if (text.length > maxLength) BodyPreview(text.take(maxLength).trimEnd() + "\u2026", true) else BodyPreview(text, false)
    }

    private companion object {
        val MENTION = Regex("""@\[([^\]]+)]\(([^)]+)\)""")
    }
}
