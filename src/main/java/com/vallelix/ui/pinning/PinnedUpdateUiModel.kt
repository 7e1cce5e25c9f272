package com.vallelix.ui.pinning

import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.AuthorState
import com.vallelix.ui.models.HasHeader
import com.vallelix.ui.models.HasPinner
import com.vallelix.ui.models.HasTimestamp
import com.vallelix.ui.models.Message

/** A pinned update as its small tile shows it: the header, the start of its body (or a placeholder), who pinned it. */
data class PinnedUpdateUiModel(
    override val eid: String,
    override val authorEid: String?,
    override val authorName: String,
    override val authorAvatar: String?,
    override val authorState: AuthorState,
    override val recipientName: String?,
    val body: Body,
    val attachments: List<AttachmentUiModel>,
    override val createdAt: Long,
    override val isEdited: Boolean,
    override val isLocked: Boolean,
    override val pinnedBy: String?,
    /** Framed when shown among other pinned items. */
    val borderVisible: Boolean,
    override val type: MessageModel.Type = MessageModel.Type.UPDATE,
) : Message, HasHeader, HasTimestamp, HasPinner {

    /** The body; markdown is cut at [maxTextLength] characters. */
    data class Body(val fullText: CharSequence, val isMarkdown: Boolean, val maxTextLength: Int)
}
