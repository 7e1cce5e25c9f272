package com.vallelix.ui.view.markdown.controls

/** What the markdown editor tells its screen. */
sealed class MarkdownEditorEvent {
    /**
     * Sent whenever the editor's selection covers at least one character.
     */
    object OnTextSelected : MarkdownEditorEvent()
    /**
     * Sent after each edit that leaves the body empty.
     */
    object OnBodyCleared : MarkdownEditorEvent()
}
