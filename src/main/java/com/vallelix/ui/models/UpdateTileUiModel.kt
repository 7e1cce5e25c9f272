/*
 * Holds the UI models for updates, updates posted by integrated apps, comments and the versions in
 * an edit history. Each class implements the small capability interfaces for options, translation,
 * reactions, attachments, header, body, timestamp and restriction, so shared renderers can treat
 * them alike. The two update tiles keep their reactions inside InteractionsUiModel and expose them
 * through a getter, while a comment holds its reactions directly. Defaults fix each model's type:
 * UPDATE for both update kinds and for edit history, COMMENT for comments. The classes
 * implementing HasTimestamp are sorted by createdAt through its sortedDate.
 */
package com.vallelix.ui.models

import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.OptionType

/** An update as its tile and the detail screen show it. */
data class UpdateTileUiModel(
    override val eid: String,
    override val authorEid: String?,
    override val authorName: String,
    override val authorAvatar: String?,
    override val authorState: AuthorState,
    override val recipientName: String?,
    override val body: BodyUiModel,
    val interactions: InteractionsUiModel,
    override val hasOptions: Boolean,
    override val options: Collection<OptionType>,
    override val translation: Translation?,
    override val attachments: List<AttachmentUiModel>,
    override val createdAt: Long,
    override val isEdited: Boolean,
    override val isLocked: Boolean,
    override val restrictionState: RestrictionState = RestrictionState(),
    override val pinnedBy: String? = null,
    override val type: MessageModel.Type = MessageModel.Type.UPDATE,
    /** The note above the tile, if any. */
    val bubble: String? = null,
) : HasOptions, HasEmbeddedOptions, Translatable, Reactable, Commentable, HasAttachments, HasHeader, HasBody,
    HasTimestamp, HasRestriction, HasPinner {
    /**
     * Reactions are read from interactions, so to change them a copy must replace interactions
     * with new reactions; there is no separate field to set.
     */
    override val reactions: ReactionsUiModel get() = interactions.reactions
}

/** An update posted by an integrated app (the app is its author). */
data class AppUpdateTileUiModel(
    override val eid: String,
    override val authorEid: String?,
    override val authorName: String,
    override val authorAvatar: String?,
    override val recipientName: String?,
    override val body: BodyUiModel,
    val interactions: InteractionsUiModel,
    override val hasOptions: Boolean,
    override val options: Collection<OptionType>,
    override val translation: Translation?,
    override val attachments: List<AttachmentUiModel>,
    override val createdAt: Long,
    override val isEdited: Boolean,
    override val isLocked: Boolean,
    override val restrictionState: RestrictionState = RestrictionState(),
    override val authorState: AuthorState = AuthorState.ACTIVE,
    override val type: MessageModel.Type = MessageModel.Type.UPDATE,
    val bubble: String? = null,
) : HasOptions, HasEmbeddedOptions, Translatable, Reactable, Commentable, HasAttachments, HasHeader, HasBody,
    HasTimestamp, HasRestriction {
    /**
     * Reactions work as in UpdateTileUiModel; an app update has no pinner, and its author state
     * defaults to active.
     */
    override val reactions: ReactionsUiModel get() = interactions.reactions
}

/** A comment (or a reply in a comment's thread) as its row shows it. */
data class CommentUiModel(
    override val eid: String,
    override val authorEid: String?,
    override val authorName: String,
    override val authorAvatar: String?,
    override val authorState: AuthorState,
    val pronoun: String?,
    override val body: BodyUiModel,
    override val reactions: ReactionsUiModel,
    override val hasOptions: Boolean,
    override val options: Collection<OptionType>,
    override val translation: Translation?,
    override val attachments: List<AttachmentUiModel>,
    override val createdAt: Long,
    override val isEdited: Boolean,
    override val isLocked: Boolean,
    val isDeleted: Boolean,
    val isParentCommentDeleted: Boolean,
    val numReplies: Int,
    override val isPostingFailed: Boolean = false,
    override val restrictionState: RestrictionState = RestrictionState(),
    override val type: MessageModel.Type = MessageModel.Type.COMMENT,
) : HasOptions, HasEmbeddedOptions, Translatable, Reactable, HasAttachments, HasAuthorState, HasBody, HasTimestamp,
    HasRestriction, HasPostingFailed

/** One version of an edited message: the original, an earlier edit, or the current ([isLatest]) text, of [date]. */
data class EditHistoryUiModel(
    override val eid: String,
    override val authorEid: String?,
    override val authorName: String,
    override val authorAvatar: String?,
    override val authorState: AuthorState,
    override val recipientName: String?,
    override val body: BodyUiModel,
    override val attachments: List<AttachmentUiModel>,
    val date: java.time.ZonedDateTime,
    val isLatest: Boolean,
    val isOriginal: Boolean,
    override val type: MessageModel.Type = MessageModel.Type.UPDATE,
) : Message, HasHeader, HasBody, HasAttachments
