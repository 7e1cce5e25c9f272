/*
 * Adapts a MessageResponse into a RestrictableModel. It gates the message's own comment and
 * reaction flags by the end user's permissions, then maps those with lock and schedule status to
 * one State; other fields come from LegacyMessageModel.
 */
package com.vallelix.module.data.model.domain

import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.domain.RestrictableModel.State

/***
 * Maps raw MessageResponse items into a restrictable Messages (RestrictableModel)
 */
class LegacyRestrictableModel(
    message: MessageResponse
) : RestrictableModel, MessageModel by LegacyMessageModel(message) {

    /**
     * Requires endUserMetadata to be non-null; construction throws otherwise.
     */
    val hasCommentPermission: Boolean =
        message.endUserMetadata!!.hasPermission(MessagePermission.COMMENT.permission)
    val hasLikePermission: Boolean =
        message.endUserMetadata!!.hasPermission(MessagePermission.LIKE.permission)
    val isCommentable: Boolean = message.isCommentable && hasCommentPermission
    /**
     * When message.isReactable is null, reactability follows isCommentable, still gated by the
     * like permission.
     */
    val isReactable: Boolean = (message.isReactable ?: isCommentable) && hasLikePermission

    /**
     * Branch order matters: scheduled status is checked first, so a scheduled unlocked message is
     * NO_INTERACTIONS even if commentable; locked and both allowed gives LOCKED, and only unlocked
     * with both allowed reaches OPEN.
     */
    override val restrictionState: State =
        if (message.status == MessageResponse.Status.SCHEDULED && message.isLocked)
            State.LOCKED
        else if (message.status == MessageResponse.Status.SCHEDULED && !message.isLocked)
            State.NO_INTERACTIONS
        else if (message.isLocked && !isCommentable && !isReactable)
            State.LOCKED_NO_INTERACTIONS
        else if (message.isLocked && isCommentable && !isReactable)
            State.LOCKED_NOT_REACTABLE
        else if (message.isLocked && !isCommentable && isReactable)
            State.LOCKED_NOT_COMMENTABLE
        else if (message.isLocked)
            State.LOCKED
        else if (isCommentable && !isReactable)
            State.NOT_REACTABLE
        else if (!isCommentable && isReactable)
            State.NOT_COMMENTABLE
        else if (!isCommentable && !isReactable)
            State.NO_INTERACTIONS
        else
            State.OPEN

}
