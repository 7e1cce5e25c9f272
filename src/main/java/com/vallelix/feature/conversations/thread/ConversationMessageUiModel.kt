package com.vallelix.feature.conversations.thread

import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.ui.models.AttachmentUiModel

/**
 * One message of a thread. "Next" is the older message drawn above it, "previous" the newer one below;
 * [beforeSeparator] is the day shown above it when the day changes.
 */
data class ConversationMessageUiModel(
    val eid: String?,
    val messageKey: Any,
    val localId: String,
    val type: MessageModel.Type,
    val beforeSeparator: String?,
    val isNextMessageSameAuthor: Boolean,
    val isPreviousMessageSameAuthor: Boolean,
    val me: Boolean,
    val body: String,
    val senderName: String,
    val timestamp: String,
    val files: List<AttachmentUiModel.File>,
    val images: List<AttachmentUiModel.Image>,
)

/** What a message's click hands on: an attachment ([AttachmentUiModel]) or a link ([android.net.Uri]). */
typealias DownloadType = Any
