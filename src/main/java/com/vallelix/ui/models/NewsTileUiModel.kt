package com.vallelix.ui.models

import com.vallelix.module.data.model.domain.HasStatusModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.OptionType
import com.vallelix.module.data.model.domain.RestrictableModel

/** A news item as its detail screen shows it. [publishTimeInfo] is set for a scheduled item. */
data class NewsTileUiModel(
    override val eid: String,
    val title: String,
    val status: HasStatusModel.Status,
    override val authorEid: String?,
    override val authorName: String,
    override val authorAvatar: String?,
    override val authorState: AuthorState,
    val pronoun: String?,
    val headerImageUrl: String?,
    val recipientsBadge: String?,
    override val body: BodyUiModel,
    val interactions: InteractionsUiModel,
    override val hasOptions: Boolean,
    override val options: Collection<OptionType>,
    override val translation: Translation?,
    override val attachments: List<AttachmentUiModel>,
    override val createdAt: Long,
    override val isEdited: Boolean,
    val restrictionState: RestrictableModel.State,
    override val isAcknowledgeable: Boolean,
    override val isAcknowledgedByUser: Boolean,
    val publishTimeInfo: String?,
    val authorVisibleInfo: AuthorVisibleInfo,
    val readersCount: Int,
    val numAcknowledged: Int,
    override val pinnedBy: String? = null,
    override val type: MessageModel.Type = MessageModel.Type.NEWS,
) : HasOptions, HasEmbeddedOptions, Translatable, Reactable, Commentable, HasAttachments, HasHeader, HasBody,
    HasTimestamp, HasPinner, Acknowledgeable {
    /**
     * Reactions are kept only in interactions, so copying with new interactions changes what
     * Reactable reports as well.
     */
    override val reactions: ReactionsUiModel get() = interactions.reactions
    /** The timeline tile's header names the recipients after the author. */
    override val recipientName: String? get() = recipientsBadge
    /**
     * Locked status follows restrictionState, so there is no second flag to keep in step.
     */
    override val isLocked: Boolean get() = restrictionState.isLocked

    /** What only the author (and admins) see: how many read it and how many acknowledged it. */
    data class AuthorVisibleInfo(val readBy: String? = null, val acknowledgedBy: String? = null)
}
