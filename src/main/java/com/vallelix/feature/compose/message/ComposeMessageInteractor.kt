/*
 * Turns the stream of composer actions into results: actionProcessor splits the input by action
 * type and merges the result flows. Most of the state lives in ComposeRepository as the stored
 * draft rather than in this class. The init flow keeps reporting every change of the stored draft,
 * so the other handlers mostly write the draft and emit nothing. Uploads run through
 * UploadsInteractorDelegate, whose input is the screen's Uploads actions plus the delegateActions
 * this class feeds itself; its ImagesToUpload results come back as single-file uploads for the
 * draft kept in pendingImages. Sending reads the stored draft and refuses while it is empty or
 * while an upload is unfinished.
 */
package com.vallelix.feature.compose.message

import com.vallelix.feature.uploads.UploadsAction
import com.vallelix.feature.uploads.UploadsInteractorDelegate
import com.vallelix.feature.uploads.UploadsResult
import com.vallelix.module.data.model.api.response.UploadResponse
import com.vallelix.module.data.model.domain.AttachmentModel
import com.vallelix.module.data.model.domain.FileModel
import com.vallelix.module.data.model.domain.ImageModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.UploadModel
import com.vallelix.module.data.model.domain.UrlMetaModel
import com.vallelix.module.data.model.domain.VideoModel
import com.vallelix.storage.repository.ComposeMessage
import com.vallelix.storage.repository.ComposeRepository
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.ui.models.UserUiModel
import com.vallelix.usecase.GetUsersUseCaseCo
import com.vallelix.usecase.LoadDefaultRecipientUseCase
import com.vallelix.usecase.LoadGiphyMetaUrlUseCase
import com.vallelix.usecase.LoadMetaUrlUseCase
import com.vallelix.usecase.SendMessageUseCase
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.UpdateComposeMessageBodyUseCase
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.CoInteractor
import com.vallelix.viewmodel.rx.Result
import kotlinx.coroutines.CoroutineDispatcher
import com.vallelix.dagger.IoDispatcher
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart

/**
 * Requests from the screen, each routed by its type in actionProcessor.
 */
sealed class ComposeAction : Action {
    /**
     * Starts or switches the draft; with hasReadMessage an edit rereads the message from the
     * server even when a draft is already stored.
     */
    data class Init(
        val networkEid: String, val messageEid: String, val type: MessageModel.Type, val recipientEid: String,
        val recipientType: RecipientModel.Type?, val isEditing: Boolean, val hasReadMessage: Boolean,
    ) : ComposeAction()
    data class BodyChanged(val messageEid: String, val type: MessageModel.Type, val body: CharSequence) : ComposeAction()
    /**
     * cursor marks the end of the text just typed and is clamped to the body's length.
     */
    data class CheckMentions(val networkEid: String, val body: String, val cursor: Int) : ComposeAction()
    object ClearUserSuggestions : ComposeAction()
    data class SetRecipient(val messageEid: String, val type: MessageModel.Type, val recipient: RecipientModel) : ComposeAction()
    /**
     * With shrink true the images go through the delegate's resizing first; with false or null
     * they are uploaded as they are.
     */
    data class UploadImages(val messageEid: String, val imageUris: List<String>, val type: MessageModel.Type, val shrink: Boolean?) : ComposeAction()
    data class GiphySelected(val messageEid: String, val giphyId: String, val type: MessageModel.Type) : ComposeAction()
    data class DeleteAttachment(val messageEid: String, val attachment: ComposeAttachmentUiModel) : ComposeAction()
    data class DeleteUrlMeta(val messageEid: String) : ComposeAction()
    data class Send(val networkEid: String, val messageEid: String, val body: String, val isEditing: Boolean) : ComposeAction()
    data class Discard(val messageEid: String) : ComposeAction()
    /**
     * Wraps an action meant for UploadsInteractorDelegate.
     */
    data class Uploads(val action: UploadsAction) : ComposeAction()
}

/**
 * What the view model folds into ComposeState.
 */
sealed class ComposeResult : Result {
    /**
     * Emitted on each change of the stored draft for as long as the Init flow runs.
     */
    data class DraftChanged(val draft: ComposeMessage) : ComposeResult()
    data class MessageLoaded(val body: CharSequence) : ComposeResult()
    /**
     * Null hides the suggestion list.
     */
    data class Suggestions(val suggestions: ComposeState.UserSuggestions?) : ComposeResult()
    data class UrlMeta(val meta: UrlMetaModel?) : ComposeResult()
    data class ResizeConfirmation(val imageUris: List<String>, val invalidCount: Int) : ComposeResult()
    /**
     * Sending and Sent enclose one successful send; a failure gives Error instead of Sent.
     */
    object Sending : ComposeResult()
    object Sent : ComposeResult()
    data class Error(val error: Throwable) : ComposeResult()
    data class Uploads(val result: UploadsResult) : ComposeResult()
}

/** The composer's work: drafts, mentions, link previews, uploads (through [UploadsInteractorDelegate]) and sending. */
class ComposeMessageInteractor @Inject constructor(
    @IoDispatcher private val dispatcher: CoroutineDispatcher,
    private val composeRepository: ComposeRepository,
    private val messageRepository: MessageRepository,
    private val loadMetaUrlUseCase: LoadMetaUrlUseCase,
    private val loadGiphyMetaUrlUseCase: LoadGiphyMetaUrlUseCase,
    private val getUsersUseCase: GetUsersUseCaseCo,
    private val sendMessageUseCase: SendMessageUseCase,
    private val updateComposeMessageBodyUseCase: UpdateComposeMessageBodyUseCase,
    private val loadDefaultRecipientUseCase: LoadDefaultRecipientUseCase,
    private val featureToggleRepositoryCo: FeatureToggleRepositoryCo,
    private val groupRepository: GroupRepository,
    private val userRepository: UserRepository,
    private val stringProvider: StringProvider,
    private val uploadsInteractorDelegate: UploadsInteractorDelegate,
) : CoInteractor<ComposeAction, ComposeResult> {

    /**
     * flatMapLatest (init, body, mentions, send) cancels an unfinished run when the next action of
     * that type arrives, so only the newest one is worked on. flatMapMerge runs work side by side,
     * up to 50 at once where that limit is given. The outer catch turns a throw that escapes an
     * inner flow into one Error result, after which the merged flow completes.
     */
    override fun actionProcessor(action: Flow<ComposeAction>): Flow<ComposeResult> = merge(
        action.filterIsInstance<ComposeAction.Init>().flatMapLatest(::init),
        action.filterIsInstance<ComposeAction.BodyChanged>().flatMapLatest(::bodyChanged),
        action.filterIsInstance<ComposeAction.CheckMentions>().flatMapLatest(::checkMentions),
        action.filterIsInstance<ComposeAction.ClearUserSuggestions>().map { ComposeResult.Suggestions(null) },
        action.filterIsInstance<ComposeAction.SetRecipient>().flatMapMerge { a ->
            composeRepository.updateMessage(a.messageEid, a.type) { it.copy(recipient = a.recipient) }
            // The draft is written as a side effect; the change reaches the screen through the
            // Init flow's DraftChanged.
            emptyFlow()
        },
        action.filterIsInstance<ComposeAction.UploadImages>().flatMapMerge(50, ::uploadImages),
        action.filterIsInstance<ComposeAction.GiphySelected>().flatMapMerge(50, ::giphySelected),
        action.filterIsInstance<ComposeAction.DeleteAttachment>().flatMapMerge(50, ::deleteAttachment),
        action.filterIsInstance<ComposeAction.DeleteUrlMeta>().map { ComposeResult.UrlMeta(null) },
        action.filterIsInstance<ComposeAction.Send>().flatMapLatest(::send),
        action.filterIsInstance<ComposeAction.Discard>().flatMapMerge { composeRepository.deleteMessage(it.messageEid); emptyFlow() },
        uploadsInteractorDelegate.actionProcessor(merge(action.filterIsInstance<ComposeAction.Uploads>().map { it.action }, delegateActions))
            .flatMapMerge(50, ::uploadsResult),
    ).catch { emit(ComposeResult.Error(it)) }

    /**
     * Starts the draft (an edit reads the message from the server first), then reports every change of it. A new
     * draft that a body change saved first still gets its recipient.
     */
    private fun init(a: ComposeAction.Init): Flow<ComposeResult> = flow<ComposeResult> {
        val draft = composeRepository.getMessage(a.messageEid)
        // The draft is built when none is stored, when an edit must reread the message, or when a
        // new draft has no recipient yet (a body change can save a draft first). Otherwise the
        // stored draft is reused as it is.
        if (draft == null || (a.isEditing && a.hasReadMessage) || (!a.isEditing && draft.recipient == null)) {
            if (a.isEditing) {
                val message = messageRepository.getMessage(a.networkEid, a.messageEid)
                val recipient = message.recipientEid?.let {
                    // Recipient type text "network" maps to NETWORK and every other value to
                    // GROUP; a message without a recipientEid gets no recipient.
                    RecipientModel(it, if (message.recipientType == "network") RecipientModel.Type.NETWORK else RecipientModel.Type.GROUP, message.recipientName)
                }
                composeRepository.saveMessage(
                    ComposeMessage(a.messageEid, a.type, message.body.orEmpty(), recipient, message.attachments.map { it.toAttachment() }, message.giphyIds)
                )
                // Hands the loaded body to the editor once; later changes arrive only as
                // DraftChanged.
                emit(ComposeResult.MessageLoaded(message.body.orEmpty()))
            } else {
                // Falls back to the given recipient, without a name and typed NETWORK when no type
                // is given.
                val recipient = loadDefaultRecipientUseCase.execute(a.networkEid, a.recipientEid)
                    ?: RecipientModel(a.recipientEid, a.recipientType ?: RecipientModel.Type.NETWORK, null)
                composeRepository.updateMessage(a.messageEid, a.type) { it.copy(recipient = recipient) }
            }
        }
        // Does not complete on its own: it follows the stored draft until a newer Init or the end
        // of collection cancels it.
        emitAll(composeRepository.getMessageByEidFlow(a.messageEid).map { ComposeResult.DraftChanged(it) })
    }.flowOn(dispatcher).catch { emit(ComposeResult.Error(it)) }

    /**
     * Forwards every value of the given flow to this collector, in order.
     */
    private suspend fun <T> kotlinx.coroutines.flow.FlowCollector<T>.emitAll(flow: Flow<T>) = flow.collect { emit(it) }

    private fun bodyChanged(a: ComposeAction.BodyChanged): Flow<ComposeResult> = flow {
        // The body is saved before its link preview is looked up; a newer body cancels a lookup
        // that is still running.
        updateComposeMessageBodyUseCase.execute(a.messageEid, a.type, a.body)
        emit(ComposeResult.UrlMeta(loadMetaUrlUseCase.execute(a.body)))
    }

    /** Users for the "@word" that ends at the cursor; none when the cursor is not in such a word. */
    private fun checkMentions(a: ComposeAction.CheckMentions): Flow<ComposeResult> = flow<ComposeResult> {
        // Only the text before the cursor counts. Example: body "hi @jo there" with cursor 6 gives
        // "hi @jo", with "@" at 3 and word "jo" after a space, so users matching "jo" are looked
        // up and the suggestion spans 3 to 6.
        val before = a.body.substring(0, a.cursor.coerceIn(0, a.body.length))
        val at = before.lastIndexOf('@')
        val word = if (at >= 0) before.substring(at + 1) else null
        // There is no mention when the text has no "@", when whitespace follows the "@", or when a
        // non-space stands right before it, as in "a@b". Right after a lone "@" the word is empty
        // and is still looked up.
        if (word == null || word.any { it.isWhitespace() } || (at > 0 && !before[at - 1].isWhitespace())) {
            emit(ComposeResult.Suggestions(null))
            return@flow
        }
        // Users without a full name show their login, or an empty string.
        val users = getUsersUseCase.execute(a.networkEid, word).map { UserUiModel(it.eid, it.fullName ?: it.login.orEmpty()) }
        emit(ComposeResult.Suggestions(if (users.isEmpty()) null else ComposeState.UserSuggestions(users, at, before.length)))
    }.flowOn(dispatcher).catch { emit(ComposeResult.Error(it)) }

    /** Shrinks the over-size images first when [ComposeAction.UploadImages.shrink] asks for it. */
    private fun uploadImages(a: ComposeAction.UploadImages): Flow<ComposeResult> = flow {
        if (a.shrink == true) {
            // Only one pending target is kept: a later shrink request replaces it even while
            // earlier images are still being resized.
            pendingImages = a.messageEid to a.type
            // Suspends until the shared flow takes the action, unlike the tryEmit in startUpload.
            delegateActions.emit(UploadsAction.UploadImages(a.imageUris))
        } else {
            a.imageUris.forEach { startUpload(a.messageEid, it, "image", a.type) }
        }
    }

    /**
     * Draft eid and message type that resized images are uploaded to; uploadImages sets it and
     * uploadsResult reads it.
     */
    private var pendingImages: Pair<String, MessageModel.Type>? = null
    /**
     * Input this class sends to the delegate; the 64 extra buffer slots let the non-suspending
     * tryEmit in startUpload and deleteAttachment pass actions on while the delegate is busy.
     */
    private val delegateActions = MutableSharedFlow<UploadsAction>(extraBufferCapacity = 64)

    private fun startUpload(messageEid: String, uri: String, uploadType: String, type: MessageModel.Type) {
        delegateActions.tryEmit(UploadsAction.UploadFile(uri, messageEid, uploadType, type))
    }

    /** Images ready (valid or shrunk) are uploaded; other results go to the view model. */
    private fun uploadsResult(result: UploadsResult): Flow<ComposeResult> = when (result) {
        is UploadsResult.ImagesToUpload -> flow {
            // Each image the delegate returns is uploaded to the pending draft; with no pending
            // draft the images are dropped. Nothing is emitted.
            pendingImages?.let { (eid, type) -> result.imageURIs.forEach { startUpload(eid, it, "image", type) } }
        }
        else -> flowOf(ComposeResult.Uploads(result))
    }

    private fun giphySelected(a: ComposeAction.GiphySelected): Flow<ComposeResult> = flow<ComposeResult> {
        // The loaded meta is not used; a failure here keeps the GIF out of the draft and gives
        // Error.
        loadGiphyMetaUrlUseCase.execute(a.giphyId)
        composeRepository.updateMessage(a.messageEid, a.type) { it.copy(giphyIds = it.giphyIds + a.giphyId) }
    }.catch { emit(ComposeResult.Error(it)) }

    private fun deleteAttachment(a: ComposeAction.DeleteAttachment): Flow<ComposeResult> = flow {
        // A draft that is no longer stored makes the delete do nothing.
        val draft = composeRepository.getMessage(a.messageEid) ?: return@flow
        when {
            // GIFs are removed from the draft by giphy id, uploads from this session by the
            // delegate using their numeric upload id, and other attachments by their eid.
            a.attachment.isGif -> composeRepository.saveMessage(draft.copy(giphyIds = draft.giphyIds - a.attachment.giphyId!!))
            a.attachment.isNewUpload -> delegateActions.tryEmit(UploadsAction.DeleteUpload(a.attachment.id.toLong()))
            else -> composeRepository.saveMessage(draft.copy(attachments = draft.attachments.filter { it.eid != a.attachment.id }))
        }
    }

    /** An empty message (no text, no files) is not sent; uploads still running hold the send back. */
    private fun send(a: ComposeAction.Send): Flow<ComposeResult> = flow<ComposeResult> {
        // Takes the draft as it is stored at this moment.
        val draft = composeRepository.getMessageByEidFlow(a.messageEid).first()
        // Neither check emits anything, so the screen gets neither Sending nor an error.
        if (a.body.isBlank() && draft.attachments.isEmpty() && draft.uploads.isEmpty() && draft.giphyIds.isEmpty()) return@flow
        // Failed uploads hold the send back here, just as running ones do.
        if (draft.uploads.any { it.state !is UploadModel.State.Finished }) return@flow
        emit(ComposeResult.Sending)
        // The body sent is the one carried by the action, not the stored draft's body.
        sendMessageUseCase.execute(a.networkEid, a.messageEid, a.body, a.isEditing, draft.uploads)
        emit(ComposeResult.Sent)
    }.flowOn(dispatcher).catch { emit(ComposeResult.Error(it)) }

    /**
     * Server types other than image and video become files.
     */
    private fun UploadResponse.toAttachment(): AttachmentModel = when (type) {
        "image" -> ImageModel(eid, url, name, size)
        "video" -> VideoModel(eid, url, name, size)
        else -> FileModel(eid, url, name, size)
    }
}
