package com.vallelix.usecase

import com.vallelix.module.data.model.api.request.UpdateRequest
import com.vallelix.module.data.model.api.response.UpdateResponse
import com.vallelix.module.data.model.domain.UploadModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.storage.repository.ChatRepository
import com.vallelix.storage.repository.ComposeRepository
import com.vallelix.storage.repository.MessageRepository
import javax.inject.Inject

/** Posts a draft (or sends an edit) with its finished uploads and GIFs, then forgets the draft. */
class SendMessageUseCase @Inject constructor(
    private val composeRepository: ComposeRepository,
    private val messageRepository: MessageRepository,
    private val chatRepository: ChatRepository,
) {
    /**
     * Sends the draft stored under messageEid with the given body, as an edit or as a new post.
     * Throws IllegalArgumentException when no draft is stored.
     */
    suspend fun execute(networkEid: String, messageEid: String, body: String, isEditing: Boolean, uploads: List<UploadModel>): UpdateResponse {
        val draft = requireNotNull(composeRepository.getMessage(messageEid)) { "No draft $messageEid" }
        // Attachments are the draft's own plus uploads in the Finished state. Uploads still
        // running or failed are left out.
        val request = UpdateRequest(
            type = draft.type.type,
            body = body,
            recipientEid = draft.recipient?.eid,
            recipientType = draft.recipient?.type?.name?.lowercase(),
            attachmentEids = draft.attachments.map { it.eid } +
                uploads.mapNotNull { (it.state as? UploadModel.State.Finished)?.attachmentEid },
            giphyIds = draft.giphyIds,
        )
        val answer = if (isEditing) {
            messageRepository.editMessage(networkEid, messageEid, request)
        } else {
            messageRepository.postMessage(networkEid, request)
        }
        // The draft is deleted only after the server call returned, so a call that throws leaves
        // it stored to try again.
        composeRepository.deleteMessage(messageEid)
        // a chat message: the conversation (the one its first message created) reloads
        if (draft.type == MessageModel.Type.PRIVATE) answer.recipientEid?.let(chatRepository::messageSent)
        return answer
    }
}
