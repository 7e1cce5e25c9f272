package com.vallelix.storage.repository

import com.vallelix.module.data.model.domain.AttachmentModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.UploadModel
import com.vallelix.usecase.uploader.UploadRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import javax.inject.Inject
import javax.inject.Singleton

/** A message being written (new, or an edit of one on the server), kept until it is sent or discarded. */
data class ComposeMessage(
    val eid: String,
    val type: MessageModel.Type,
    val body: CharSequence = "",
    val recipient: RecipientModel? = null,
    val attachments: List<AttachmentModel> = emptyList(),
    val giphyIds: List<String> = emptyList(),
    val uploads: List<UploadModel> = emptyList(),
)

/** The drafts of the composer, in memory; a draft's uploads come from [UploadRepository]. */
@Singleton
class ComposeRepository @Inject constructor(private val uploadRepository: UploadRepository) {

    /**
     * Drafts are keyed by eid. Every change swaps in a new map, so collectors always see a whole
     * snapshot.
     */
    private val drafts = MutableStateFlow<Map<String, ComposeMessage>>(emptyMap())

    fun getMessage(eid: String): ComposeMessage? = drafts.value[eid]

    /** The draft [eid] with its uploads, again on every change; empty until the draft is saved. */
    fun getMessageByEidFlow(eid: String): Flow<ComposeMessage> =
        combine(drafts, uploadRepository.getUploadsFlow()) { all, uploads ->
            all[eid]?.copy(uploads = uploads.filter { it.messageEid == eid })
        }.filterNotNullFlow()

    /**
     * Replaces any draft with the same eid.
     */
    fun saveMessage(message: ComposeMessage) = drafts.update { it + (message.eid to message) }

    fun updateMessage(eid: String, type: MessageModel.Type, change: (ComposeMessage) -> ComposeMessage) =
        drafts.update { it + (eid to change(it[eid] ?: ComposeMessage(eid, type))) }

    fun deleteMessage(eid: String) {
        // The draft goes first, then its uploads, so flows stop showing it before its uploads
        // vanish.
        drafts.update { it - eid }
        uploadRepository.deleteUploadsOf(eid)
    }
}

/**
 * Passes on only the non-null values, like filterNotNull.
 */
private fun <T : Any> Flow<T?>.filterNotNullFlow(): Flow<T> = kotlinx.coroutines.flow.flow { collect { if (it != null) emit(it) } }
