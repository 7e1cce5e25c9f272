/*
 * Holds the update and comment composer's ComposeState. The screen's calls are posted as actions
 * into a replaying shared flow, ComposeMessageInteractor processes them, and reduce folds each
 * result into the LiveData state. init must come first because it starts the collection in
 * viewModelScope; before that, actions are only buffered. The sending flag and the last draft are
 * kept across results, and status derives from them whether the message can be sent. Failed
 * uploads are tracked by id so each is reported once.
 */
package com.vallelix.feature.compose.message

import android.text.Editable
import android.text.Spanned
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.giphy.sdk.core.models.Media
import com.vallelix.controller.message.MentionSpan
import com.vallelix.feature.uploads.UploadsAction
import com.vallelix.feature.uploads.UploadsResult
import com.vallelix.module.data.model.domain.AttachmentModel
import com.vallelix.module.data.model.domain.ImageModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.UploadModel
import com.vallelix.module.data.model.domain.VideoModel
import com.vallelix.storage.repository.ComposeMessage
import com.vallelix.util.FileHelper
import com.vallelix.util.ImageUtils
import com.vallelix.viewmodel.rx.OneShot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.inject.Inject

/** The composer of updates and comments: keeps the draft's state and turns the screen's calls into interactor actions. */
class ComposeMessageViewModel @Inject constructor(
    private val interactor: ComposeMessageInteractor,
    private val fileHelper: FileHelper,
) : ViewModel() {

    private val actions = MutableSharedFlow<ComposeAction>(replay = 64) // the processor's subscribers start late
    private val state = MutableLiveData(ComposeState())
    /**
     * Guards both init overloads, so the processor is collected only once.
     */
    private var started = false
    private var messageType = MessageModel.Type.UPDATE
    /**
     * True from the interactor's Sending until an Error or a new comment draft; a successful send
     * leaves it set.
     */
    private var sending = false
    /**
     * Latest stored draft, so an error can recompute the status without waiting for the next
     * change.
     */
    private var draft: ComposeMessage? = null
    /**
     * Ids of failed uploads already reported.
     */
    private val reportedFailures = mutableSetOf<Long>()

    /** Link prefix of a mention in the markdown editor; the user's eid follows it. */
    var networkPath: String = ""
        private set

    fun init(
        networkEid: String, messageEid: String, type: MessageModel.Type, recipientEid: String, recipientType: RecipientModel.Type?,
        isEditing: Boolean, hasReadMessage: Boolean, hasMarkdownColors: Boolean,
    ) {
        // Later calls are ignored, arguments included.
        if (started) return
        started = true
        messageType = type
        networkPath = "vallelix://networks/$networkEid/users/"
        // Collection lasts for the view model's life; actions posted before it starts are replayed
        // to it.
        viewModelScope.launch {
            interactor.actionProcessor(actions).collect(::reduce)
        }
        post(ComposeAction.Init(networkEid, messageEid, type, recipientEid, recipientType, isEditing, hasReadMessage))
    }

    /**
     * The comment composer's start: a new draft [messageEid] of a comment on [recipientEid] (a reply
     * to [parentCommentEid] when given). Each sent comment starts the next draft through here.
     */
    fun init(
        networkEid: String, messageEid: String, type: MessageModel.Type, recipientEid: String, recipientType: RecipientModel.Type?,
        otherUserEid: String?, showNotifySettings: Boolean, isChatOnHome: Boolean, isFileToCollectionClickable: Boolean,
        parentCommentEid: String?,
    ) {
        val recipient = parentCommentEid ?: recipientEid
        // On the first call this becomes the general init with a new, unread draft. Later calls
        // clear the sending flag and post a new Init, whose flatMapLatest switch drops the
        // previous draft's updates.
        if (!started) return init(networkEid, messageEid, type, recipient, recipientType, isEditing = false, hasReadMessage = false, hasMarkdownColors = false)
        sending = false
        post(ComposeAction.Init(networkEid, messageEid, type, recipient, recipientType, false, false))
    }

    fun observeUiState(owner: LifecycleOwner, observer: Observer<ComposeState>) = state.observe(owner, observer)

    private fun post(action: ComposeAction) {
        actions.tryEmit(action)
    }

    fun bodyChanged(networkEid: String, messageEid: String, editable: Editable, type: MessageModel.Type, isMarkdown: Boolean = false) =
        post(ComposeAction.BodyChanged(messageEid, type, editable.toString()))

    fun checkMentions(networkEid: String, messageEid: String, sequence: CharSequence, start: Int, count: Int) =
        post(ComposeAction.CheckMentions(networkEid, sequence.toString(), start + count))

    fun clearUserSuggestions() = post(ComposeAction.ClearUserSuggestions)

    fun setRecipient(networkEid: String, messageEid: String, type: MessageModel.Type, recipientEid: String, recipientType: RecipientModel.Type, name: String, isDefault: Boolean) =
        post(ComposeAction.SetRecipient(messageEid, type, RecipientModel(recipientEid, recipientType, name)))

    fun uploadFile(messageEid: String, attachmentFileUri: String, attachmentType: String, messageType: MessageModel.Type) =
        post(ComposeAction.Uploads(UploadsAction.UploadFile(attachmentFileUri, messageEid, attachmentType, messageType)))

    /** Without a choice ([shouldShrinkImages] null), over-size images first ask whether to shrink them. */
    fun uploadImages(messageEid: String, imageUris: List<String>, messageType: MessageModel.Type, shouldShrinkImages: Boolean?) {
        viewModelScope.launch {
            // The images are measured off the main thread, and only when no choice was made; an
            // image whose size can't be read counts as valid. Example: three images with one too
            // large give invalid 1 and a confirmation instead of an upload.
            val invalid = if (shouldShrinkImages == null) withContext(Dispatchers.IO) {
                imageUris.count { uri ->
                    runCatching { fileHelper.getImageWidthAndHeightFromUri(uri) }.getOrNull()
                        ?.let { (w, h) -> !ImageUtils.isImageResolutionValid(w, h) } ?: false
                }
            } else 0
            if (invalid > 0) {
                update { copy(showImageResizeConfirmation = OneShot(ComposeState.ImageResizeConfirmation(imageUris, invalid))) }
            } else {
                // Reached with null only when every image passed, so the interactor uploads them
                // unchanged.
                post(ComposeAction.UploadImages(messageEid, imageUris, messageType, shouldShrinkImages))
            }
        }
    }

    fun giphySelected(messageEid: String, media: Media, type: MessageModel.Type) =
        post(ComposeAction.GiphySelected(messageEid, media.id, type))

    fun imageClicked(messageEid: String, type: MessageModel.Type, attachment: ComposeAttachmentUiModel) =
        post(ComposeAction.Uploads(UploadsAction.ImageClick(messageEid, type, attachment)))

    fun deleteAttachment(networkEid: String, messageEid: String, attachment: ComposeAttachmentUiModel) =
        post(ComposeAction.DeleteAttachment(messageEid, attachment))

    fun sendImageRemovedEvent(attachment: ComposeAttachmentUiModel, type: MessageModel.Type) =
        post(ComposeAction.Uploads(UploadsAction.SendImageRemovedEvent(if (attachment.isUploadInProgress) "pending" else "done", type.type, if (attachment.isGif) "giphy" else "device")))

    fun deleteUrlMeta(networkEid: String, messageEid: String, embed: com.vallelix.module.data.model.domain.UrlMetaModel) =
        post(ComposeAction.DeleteUrlMeta(messageEid))

    /** Sends the markdown source, or the legacy editor's text with each mention written as `@[name](eid)`. */
    fun sendMessage(networkEid: String, messageEid: String, body: CharSequence, isEditing: Boolean, isMarkdown: Boolean = false) {
        // The markdown editor's text is sent as it stands.
        val text = if (!isMarkdown && body is Spanned) withMentions(body) else body.toString()
        post(ComposeAction.Send(networkEid, messageEid, text, isEditing))
    }

    fun discardChanges(messageEid: String) = post(ComposeAction.Discard(messageEid))

    private fun withMentions(body: Spanned): String {
        val out = StringBuilder(body)
        // Replaces from the last span to the first, so the offsets of earlier spans stay valid.
        // Example: "hi Ann" with a span over "Ann" for user u1 becomes "hi @[Ann](u1)".
        body.getSpans(0, body.length, MentionSpan::class.java).sortedByDescending { body.getSpanStart(it) }.forEach {
            val start = body.getSpanStart(it)
            val end = body.getSpanEnd(it)
            out.replace(start, end, "@[${body.subSequence(start, end)}](${it.userEid})")
        }
        return out.toString()
    }

    private fun update(change: ComposeState.() -> ComposeState) {
        // Uses setValue, so it must run on the main thread, as reduce and the uploadImages
        // coroutine do through viewModelScope.
        state.value = state.value!!.change()
    }

    private fun reduce(result: ComposeResult) = when (result) {
        is ComposeResult.DraftChanged -> draftChanged(result.draft)
        is ComposeResult.MessageLoaded -> update { copy(message = OneShot(result.body)) }
        is ComposeResult.Suggestions -> update {
            // The footer is hidden while suggestions show and comes back when they clear.
            copy(userSuggestions = result.suggestions, isShowUserSuggestions = result.suggestions != null, isShowFooterLayout = result.suggestions == null)
        }
        is ComposeResult.UrlMeta -> update { copy(embedUrl = result.meta, showEmbedPlaceholder = false) }
        is ComposeResult.ResizeConfirmation -> update {
            copy(showImageResizeConfirmation = OneShot(ComposeState.ImageResizeConfirmation(result.imageUris, result.invalidCount)))
        }
        // The flag makes every later status recomputation keep SENDING.
        ComposeResult.Sending -> { sending = true; update { copy(status = ComposeState.Status.SENDING) } }
        ComposeResult.Sent -> update { copy(status = ComposeState.Status.SENDING_SUCCEED, sendingSucceed = OneShot(Unit)) }
        is ComposeResult.Error -> { sending = false; update { copy(error = OneShot(result.error), status = status(draft)) } }
        is ComposeResult.Uploads -> uploadsResult(result.result)
    }

    private fun uploadsResult(result: UploadsResult) = when (result) {
        is UploadsResult.ImagesResizing -> update { copy(isResizingImage = true) }
        is UploadsResult.ImageResizeError -> update { copy(isResizingImage = false, uploadAttachmentFailed = OneShot(Unit)) }
        is UploadsResult.Error -> update { copy(error = OneShot(result.error)) }
        is UploadsResult.OpenImages -> update { copy(openImages = OneShot(ComposeState.OpenImages(result.urls, result.names, maxOf(result.position, 0)))) }
        is UploadsResult.FilesUploaded, is UploadsResult.ImagesToUpload -> Unit
    }

    /** A failed upload is reported once and left out of the lists. */
    private fun draftChanged(draft: ComposeMessage) {
        this.draft = draft
        // add returns true only the first time an id is seen, so a failed upload sets
        // uploadAttachmentFailed once. Example: upload 7 fails; the first draft change reports it,
        // and later changes keep the old OneShot.
        val failed = draft.uploads.filter { it.state is UploadModel.State.Failed && reportedFailures.add(it.id) }
        // Failed uploads are left out of every list.
        val uploads = draft.uploads.filter { it.state !is UploadModel.State.Failed }.map { it.toUiModel() }
        val attachments = draft.attachments.map { it.toUiModel() } + uploads
        // Each GIF is shown as an image tile whose id is its giphy id.
        val gifs = draft.giphyIds.map { ComposeAttachmentUiModel(it, false, "", "GIF", "", ComposeAttachmentUiModel.AttachmentType.IMAGE, true, it) }
        update {
            copy(
                status = status(draft),
                recipient = draft.recipient?.let {
                    // Network recipients get one icon glyph and other recipients another.
                    RecipientUiModel(it.eid, it.name, null, if (it.type == RecipientModel.Type.NETWORK) "\uf0ac" else "\uf0c0")
                },
                images = attachments.filter { it.type == ComposeAttachmentUiModel.AttachmentType.IMAGE },
                files = attachments.filter { it.type == ComposeAttachmentUiModel.AttachmentType.FILE },
                videos = attachments.filter { it.type == ComposeAttachmentUiModel.AttachmentType.VIDEO },
                gifs = gifs,
                hasImageAttachment = attachments.any { it.isImage } || gifs.isNotEmpty(),
                hasVideoAttachment = attachments.any { it.isVideo },
                isResizingImage = isResizingImage && draft.uploads.isEmpty(),
                uploadAttachmentFailed = if (failed.isNotEmpty()) OneShot(Unit) else uploadAttachmentFailed,
            )
        }
    }

    /**
     * Order matters: a send in progress wins, then a running upload blocks, then any content
     * allows sending. A failed upload neither blocks nor counts as content.
     */
    private fun status(draft: ComposeMessage?): ComposeState.Status = when {
        sending -> ComposeState.Status.SENDING
        draft == null -> ComposeState.Status.CANNOT_SEND
        draft.uploads.any { it.state !is UploadModel.State.Finished && it.state !is UploadModel.State.Failed } -> ComposeState.Status.CANNOT_SEND
        draft.body.isNotBlank() || draft.attachments.isNotEmpty() || draft.giphyIds.isNotEmpty() ||
            draft.uploads.any { it.state is UploadModel.State.Finished } -> ComposeState.Status.CAN_SEND
        else -> ComposeState.Status.CANNOT_SEND
    }

    /**
     * Attachments already on the server are never shown as in progress.
     */
    private fun AttachmentModel.toUiModel() = ComposeAttachmentUiModel(
        eid, false, size.toString(), name, url,
        when (this) {
            is ImageModel -> ComposeAttachmentUiModel.AttachmentType.IMAGE
            is VideoModel -> ComposeAttachmentUiModel.AttachmentType.VIDEO
            else -> ComposeAttachmentUiModel.AttachmentType.FILE
        },
        false,
    )

    /**
     * The upload's id becomes the tile id, which the DeleteUpload path of deleteAttachment parses
     * back to a Long. Once the upload is finished, its URL replaces the local uri.
     */
    private fun UploadModel.toUiModel() = ComposeAttachmentUiModel(
        id.toString(), state !is UploadModel.State.Finished, size.toString(), name,
        (state as? UploadModel.State.Finished)?.url ?: uri,
        when (uploadType) {
            "image" -> ComposeAttachmentUiModel.AttachmentType.IMAGE
            "video" -> ComposeAttachmentUiModel.AttachmentType.VIDEO
            else -> ComposeAttachmentUiModel.AttachmentType.FILE
        },
        true,
    )
}
