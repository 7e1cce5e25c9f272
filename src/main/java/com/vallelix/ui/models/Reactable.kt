package com.vallelix.ui.models

import com.vallelix.module.data.model.domain.ReactableModel

/** A message people react to. */
interface Reactable : Message {
    val reactions: ReactionsUiModel
}

/** A message people comment on. */
interface Commentable : Message

/** The reactions of a message: the totals per type, and the current user's reaction ([count] is the readable total, null for none). */
data class ReactionsUiModel(
    val likeCount: Int = 0,
    val loveCount: Int = 0,
    val celebrateCount: Int = 0,
    val laughCount: Int = 0,
    val surprisedCount: Int = 0,
    val sadCount: Int = 0,
    val isReacted: Boolean = false,
    val reactionType: ReactableModel.ReactionType? = null,
) {
    /**
     * total counts only the six kinds above.
     */
    val total: Int get() = likeCount + loveCount + celebrateCount + laughCount + surprisedCount + sadCount
    /**
     * count is null when total is 0; 3 likes and 2 loves give "5".
     */
    val count: String? get() = total.takeIf { it > 0 }?.toString()
}

/** The footer of a tile: the reaction button and the counters. */
data class InteractionsUiModel(
    val reactions: ReactionsUiModel,
    val commentsCount: Int,
    val isReactable: Boolean = true,
    val isCommentable: Boolean = true,
    val extraInfo: String? = null,
)

enum class AuthorState { ACTIVE, ANONYMIZED }

/** Who wrote a message, for the header and the avatar. */
interface HasAuthorState : HasAuthor, HasAvatar {
    val authorName: String
    val authorState: AuthorState
}

/** The body text of a message; [renderNotification] shows [notification] (e.g. "edited by an admin") above it. */
data class BodyUiModel(
    val text: String,
    val isMarkdown: Boolean = false,
    val isHtml: Boolean = false,
    val notification: String? = null,
    val renderNotification: Boolean = true,
)

interface HasBody {
    val body: BodyUiModel
}

/** When a message was posted ([createdAt], epoch millis) and whether it was edited or locked. */
interface HasTimestamp : HasDate {
    val createdAt: Long
    /**
     * The feed therefore sorts and pages by posting time unless an implementer overrides
     * sortedDate.
     */
    override val sortedDate: Long get() = createdAt
    val isEdited: Boolean
    val isLocked: Boolean
}

/** The header line: the author, and where it was posted ([recipientName], a link to the recipients). */
interface HasHeader : HasAuthorState {
    val recipientName: String?
}

/** Reacting and commenting as the author or an admin allows. */
data class RestrictionState(val isReactionDisabled: Boolean = false, val isCommentDisabled: Boolean = false)

/**
 * isLocked is also declared in HasTimestamp, so a type that has both serves them with a single
 * override.
 */
interface HasRestriction {
    val isLocked: Boolean
    val restrictionState: RestrictionState
}

/** Who pinned a message, when it is pinned. */
interface HasPinner {
    val pinnedBy: String?
}
