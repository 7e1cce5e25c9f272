/*
 * Hides a deleted comment's like buttons, reaction count and embeds, and replaces its body with a
 * fixed note.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.vallelix.ui.models.CommentUiModel
import nl.vallelix.spar.R

/** A deleted comment shows only "This comment was deleted"; the others show their likes and attachments. */
class DeletableRenderer(
    private val messageLikeButtonsLayout: View,
    private val reactionsCountTextView: TextView,
    private val messageEmbedLayout: View,
    private val readMoreTextView: TextView,
    private val bodyTextView: TextView,
) : Renderer<CommentUiModel> {

    override fun render(item: CommentUiModel) {
        messageLikeButtonsLayout.isVisible = !item.isDeleted
        reactionsCountTextView.isVisible = !item.isDeleted
        messageEmbedLayout.isVisible = !item.isDeleted
        // Only the deleted case changes the body and read more. For other comments those views are
        // left as other code set them, so this should run after the body is rendered.
        if (item.isDeleted) {
            readMoreTextView.isVisible = false
            bodyTextView.isVisible = true
            bodyTextView.setText(R.string.COMMENT_DELETED)
        }
    }
}
