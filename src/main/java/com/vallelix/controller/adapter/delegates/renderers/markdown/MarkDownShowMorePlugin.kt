package com.vallelix.controller.adapter.delegates.renderers.markdown

import io.noties.markwon.AbstractMarkwonPlugin

/** Cuts markdown longer than [maxLength] characters, ending it with an ellipsis, before it is rendered. */
class MarkDownShowMorePlugin : AbstractMarkwonPlugin() {
    var maxLength: Int = Int.MAX_VALUE

    /**
     * With maxLength 5, "Hi there" becomes "Hi th…", and a trailing space at the cut is dropped
     * first. The result can be one character longer than maxLength.
     */
    override fun processMarkdown(markdown: String): String =
        if (markdown.length > maxLength) markdown.take(maxLength).trimEnd() + "\u2026" else markdown
}
