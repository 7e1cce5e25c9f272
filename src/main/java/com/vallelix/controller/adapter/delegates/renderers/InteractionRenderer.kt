/*
 * Fills a message footer from an InteractionsUiModel. The shares view, if given, is always hidden,
 * and the forwards view, if given, shows extraInfo. Footer, counters row and reaction area each
 * have their own visibility rule.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.vallelix.ui.models.InteractionsUiModel
import com.vallelix.ui.view.reactions.ReactionButton

/** The footer of a message: the reaction button as the user reacted, and the reaction and comment counters. */
class InteractionRenderer(
    private val interactionContainer: View,
    private val likeButton: ReactionButton,
    private val reactionsCountView: TextView,
    private val commentsCountView: TextView,
    private val sharesCountView: TextView?,
    private val forwardsCountView: TextView?,
    private val countersLayout: View,
    private val reactionsContainer: View,
) : Renderer<InteractionsUiModel> {

    override fun render(item: InteractionsUiModel) {
        val reactions = item.reactions
        likeButton.isVisible = item.isReactable
        likeButton.setReaction(reactions.isReacted, reactions.reactionType)
        reactionsCountView.text = reactions.count.orEmpty()
        // count is the displayed text, while total is the number that decides visibility.
        reactionsContainer.isVisible = reactions.total > 0
        // Zero comments gives empty text rather than "0".
        commentsCountView.text = item.commentsCount.takeIf { it > 0 }?.toString().orEmpty()
        sharesCountView?.isVisible = false
        forwardsCountView?.text = item.extraInfo.orEmpty()
        forwardsCountView?.isVisible = item.extraInfo != null
        // The counters row shows when there are reactions or extra info.
        countersLayout.isVisible = reactions.total > 0 || item.extraInfo != null
        // The whole footer hides when the message can be neither reacted to nor commented on, even
        // if it has counts.
        interactionContainer.isVisible = item.isReactable || item.isCommentable
    }
}
