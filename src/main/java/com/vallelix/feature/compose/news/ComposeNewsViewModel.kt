/*
 * Keeps the compose state of one news item in a LiveData and changes it only through update, which
 * recomputes the send status after every change so the screen always gets one consistent snapshot.
 * init has to run first, because it sets the eids that loading, recipient lookup, uploads and
 * sending read. Cover and attachment uploads are started through the upload use case and awaited
 * in coroutines. A finished attachment upload records its server eid in attachmentEids under the
 * list id, and onSendClicked builds the request from those eids. Any exception thrown inside a
 * launched block becomes a one-shot error in the state.
 */
package com.vallelix.feature.compose.news

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.webservice.NewsService
import com.vallelix.feature.compose.event.CoverImage
import com.vallelix.feature.compose.event.CoverMenuRequest
import com.vallelix.feature.compose.message.ComposeAttachmentUiModel
import com.vallelix.feature.compose.message.ComposeAttachmentUiModel.AttachmentType
import com.vallelix.feature.header.Events
import com.vallelix.feature.options.AttachmentOption
import com.vallelix.module.data.model.api.request.NewsRequest
import com.vallelix.module.data.model.domain.ComposeNewsModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RecipientGroupModel
import com.vallelix.module.data.model.domain.RestrictableModel
import com.vallelix.module.data.model.domain.UploadModel
import com.vallelix.module.data.model.error.LocalError
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.usecase.uploader.StartUploadUseCaseCo
import com.vallelix.usecase.uploader.UploadRepository
import com.vallelix.util.FileHelper
import com.vallelix.util.ImageUtils
import com.vallelix.viewmodel.rx.OneShot
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Writes a news item or edits one: title, body, cover image, attachments, recipient, publish date, then publishes it. */
class ComposeNewsViewModel @Inject constructor(
    private val newsService: NewsService,
    private val startUpload: StartUploadUseCaseCo,
    private val uploadRepository: UploadRepository,
    private val featureToggleRepositoryCo: FeatureToggleRepositoryCo,
    private val analyticsWrapper: AnalyticsWrapper,
    private val fileHelper: FileHelper,
) : ViewModel() {

    /**
     * Created with a default ComposeNewsState and only ever assigned by update, so its value is
     * never null.
     */
    private val state = MutableLiveData(ComposeNewsState())
    /**
     * The latest snapshot; the !! holds because state starts with a value and update never writes
     * null.
     */
    private val current get() = state.value!!
    /**
     * Assigned by init; reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var newsEid: String
    private lateinit var networkEid: String
    /**
     * The camera's output file, stored by headerImageCaptureStarted and turned into a crop request
     * by headerImageCaptured; null means there is nothing to crop.
     */
    private var capturedFile: File? = null
    /**
     * Makes loadNews run once per view model, so a second call from a recreated screen returns at
     * once and keeps the user's edits.
     */
    private var loaded = false

    /** The attachments by their id in the lists: an upload's eid once it is done (or the existing one's). */
    private val attachmentEids = mutableMapOf<String, String?>()

    fun observeUiState(owner: LifecycleOwner, observer: Observer<ComposeNewsState>) = state.observe(owner, observer)

    /**
     * Applies the change to the current snapshot and then sets status from the result, so callers
     * never pick CAN_SEND or CANNOT_SEND themselves.
     */
    private fun update(change: ComposeNewsState.() -> ComposeNewsState) {
        state.value = current.change().let { it.copy(status = status(it)) }
    }

    /**
     * Starts from an empty ComposeNewsModel when there is none yet, so the first edit on a new
     * item creates the model.
     */
    private fun news(change: ComposeNewsModel.() -> ComposeNewsModel) = update { copy(news = (news ?: ComposeNewsModel()).change()) }

    /**
     * While SENDING it stays SENDING. Otherwise sending needs a non-blank title, at least one
     * recipient and no attachment still uploading. Example: title "Rota" with one recipient and
     * one image whose isUploadInProgress is true gives CANNOT_SEND.
     */
    private fun status(s: ComposeNewsState) = when {
        s.status == ComposeNewsState.Status.SENDING -> ComposeNewsState.Status.SENDING
        s.news?.title.isNullOrBlank() || s.news?.recipients.isNullOrEmpty() || (s.images + s.files + s.videos).any { it.isUploadInProgress } ->
            ComposeNewsState.Status.CANNOT_SEND
        else -> ComposeNewsState.Status.CAN_SEND
    }

    /**
     * Runs block in viewModelScope and turns any Exception it throws into a one-shot error. A
     * SENDING status drops back to CANNOT_SEND, which update then recomputes from the title,
     * recipients and uploads so the user can try again.
     */
    private fun launch(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (e: Exception) {
            update { copy(error = OneShot(e), status = if (status == ComposeNewsState.Status.SENDING) ComposeNewsState.Status.CANNOT_SEND else status) }
        }
    }

    /**
     * Stores the eids the other methods rely on. The acknowledgeable toggle is taken from the
     * first value of the combined toggles flow only, as a snapshot; later changes are not
     * followed.
     */
    fun init(newsEid: String, networkEid: String) {
        this.newsEid = newsEid
        this.networkEid = networkEid
        launch {
            val ack = featureToggleRepositoryCo.getCombinedTogglesFlow().first().acknowledgeableNews
            update { copy(acknowledgeableEnabled = ack) }
        }
    }

    /** An item being edited is read from the server; a new one starts empty. */
    fun loadNews(isEditing: Boolean) {
        if (loaded) return
        loaded = true
        // A new item gets an empty model right away, so status and the text handlers start from a
        // model instead of null.
        if (!isEditing) return news { this }
        launch {
            val item = newsService.getNewsItem(networkEid, newsEid)
            // Any body that contains something shaped like an opening tag is treated as HTML and
            // stored in htmlBody, with body null. "<p>Hi</p>" matches; "a < b" does not, because
            // no letter follows the '<'.
            val html = HTML.containsMatchIn(item.body.orEmpty())
            // Existing attachments map to their own eid, so they go back in the send request
            // unchanged unless they are deleted.
            item.attachments.forEach { attachmentEids[it.eid] = it.eid }
            val attachments = item.attachments.map {
                // Any type other than "image" or "video" becomes FILE.
                val type = when (it.type) { "image" -> AttachmentType.IMAGE; "video" -> AttachmentType.VIDEO; else -> AttachmentType.FILE }
                // Uses the eid as the list id, the same key attachmentEids uses, and marks the
                // attachment as not uploading.
                ComposeAttachmentUiModel(it.eid, false, it.size.toString(), it.name, it.url, type, false)
            }
            // Converts publishAt from epoch millis into the device zone. The item yields at most
            // one recipient, and only when recipientEid is present.
            update {
                copy(
                    news = ComposeNewsModel(
                        title = item.title, body = item.body.takeUnless { html }, htmlBody = item.body.takeIf { html },
                        publishAt = item.publishAt?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()) },
                        recipients = listOfNotNull(item.recipientEid?.let { RecipientGroupModel(it, item.recipientName.orEmpty()) }),
                        restrictionState = RestrictableModel.State.of(false, item.isCommentable, item.isReactable),
                        isAcknowledgeable = item.isAcknowledgeable, headerImage = item.headerImage,
                    ),
                    images = attachments.filter { it.isImage }, files = attachments.filter { it.type == AttachmentType.FILE },
                    videos = attachments.filter { it.isVideo },
                )
            }
        }
    }

    fun initRecipient() = update { copy(recipientRemovedByUser = false) }

    /** The first group the user may post news to (the network). */
    fun loadDefaultRecipient() = launch {
        // isSingleRecipient is true only when exactly one group comes back. The first group
        // becomes the recipient, and an empty list leaves the recipient as it was.
        val groups = newsService.getNewsRecipients(networkEid)
        update { copy(isSingleRecipient = groups.size == 1) }
        groups.firstOrNull()?.let { g -> news { copy(recipients = listOf(RecipientGroupModel(g.eid, g.name))) } }
    }

    /** The group [eid] becomes the recipient; [loadDefaultRecipient] also tells whether it is the only one possible. */
    fun loadRecipient(eid: String, loadDefaultRecipient: Boolean = false) = launch {
        // The whole call does nothing when eid is not among the allowed groups.
        val groups = newsService.getNewsRecipients(networkEid)
        val group = groups.firstOrNull { it.eid == eid } ?: return@launch
        // The parent's name is looked up in the same list by parentEid and is null when the parent
        // is not in it.
        val parent = groups.firstOrNull { it.eid == group.parentEid }?.name
        if (loadDefaultRecipient) update { copy(isSingleRecipient = groups.size == 1) }
        news { copy(recipients = listOf(RecipientGroupModel(group.eid, group.name, parent))) }
        update { copy(recipientRemovedByUser = false) }
    }

    fun onSelectRecipientClicked() = update { copy(openRecipientList = OneShot(Unit)) }

    fun onRemoveRecipientClicked() {
        // An empty recipient list makes status CANNOT_SEND until a new recipient is chosen.
        news { copy(recipients = emptyList()) }
        update { copy(recipientRemovedByUser = true) }
    }

    /** Unchanged text tells nothing new (the screen fills its fields from the state, which reports the text again). */
    fun onTitleTextChanged(text: String) {
        if (text == current.news?.title) return
        news { copy(title = text) }
    }

    fun onBodyTextChanged(text: String) {
        // Same echo guard as the title, compared against the plain body only.
        if (text == current.news?.body) return
        news { copy(body = text) }
    }

    fun isAcknowledgeableChanged(isAcknowledgeable: Boolean) = news { copy(isAcknowledgeable = isAcknowledgeable) }

    private fun restrict(commentable: Boolean, reactable: Boolean) =
        news { copy(restrictionState = RestrictableModel.State.of(false, commentable, reactable)) }

    /**
     * Keeps the current reaction setting; a missing model or restriction counts as reactions
     * allowed.
     */
    fun allowCommentChanged(allowed: Boolean) =
        restrict(allowed, current.news?.restrictionState?.isReactionDisabled != true)

    /**
     * Likewise keeps the current comment setting, which counts as allowed when nothing is set.
     */
    fun allowReactionChanged(allowed: Boolean) =
        restrict(current.news?.restrictionState?.isCommentDisabled != true, allowed)

    fun allowCommentAndReactionChanged(allowed: Boolean) = restrict(allowed, allowed)

    /** The HTML body gives way to the plain editor, with its text as a start. */
    fun loseFormattingAcknowledged() = news {
        // HtmlCompat.fromHtml with flags 0 (legacy mode) parses the HTML, toString drops the
        // styling and trim removes blank edges. Setting loseFormattingAcknowledged makes
        // onSendClicked send body instead of htmlBody; without htmlBody, body becomes null.
        copy(loseFormattingAcknowledged = true, body = htmlBody?.let { androidx.core.text.HtmlCompat.fromHtml(it, 0).toString().trim() })
    }

    fun openDatePicker() = update {
        // The picker opens on the item's publish date, or on now when none is set.
        copy(openPublishDatePicket = OneShot(ComposeNewsState.PublishDate(news?.publishAt ?: ZonedDateTime.now())))
    }

    /**
     * The picked local time is read in the device's zone.
     */
    fun publishDateSelected(date: LocalDateTime) = news { copy(publishAt = date.atZone(ZoneId.systemDefault())) }

    // ---- cover image ----

    fun openCoverImageSelectionUI() {
        // Both a freshly cropped cover and the header image of the edited item count as having a
        // cover.
        val hasCover = current.coverImage != null || current.news?.headerImage != null
        update { copy(showCoverImageMenu = OneShot(CoverMenuRequest(hasCover))) }
    }

    fun captureImageAttachmentClicked() = update { copy(events = OneShot(Events.CAPTURE_HEADER_IMAGE)) }

    fun selectImageAttachmentClicked() = update { copy(events = OneShot(Events.SELECT_HEADER_IMAGE)) }

    fun deleteHeaderImageConfirmed() {
        update { copy(coverImage = null) }
        // With headerImage and headerBackgroundEid both null, onSendClicked sends an empty string
        // as the header value.
        news { copy(headerImage = null, headerBackgroundEid = null) }
    }

    fun headerImageCaptureStarted(file: File?) {
        capturedFile = file
    }

    fun headerImageCaptured() {
        // Does nothing when no capture file was recorded.
        capturedFile?.let { update { copy(cropAbleImage = OneShot(CoverImage(android.net.Uri.fromFile(it).toString()))) } }
    }

    fun headerImageSelected(uri: String) = update { copy(cropAbleImage = OneShot(CoverImage(uri))) }

    /** Uploads the cropped cover; its eid comes back through [ComposeNewsState.headerBackgroundEid]. */
    fun headerImageCropped(networkEid: String, uri: String, purpose: String) {
        // The cropped image shows at once, and the flag marks the cover upload as running.
        update { copy(coverImage = CoverImage(uri), isUploadHeaderImageInProgress = true) }
        // The upload starts right away; its outcome is awaited inside the coroutine below. A
        // finished upload hands its eid out as a one-shot, and saveHeaderBackgroundEid is what
        // stores it in the model. A failed one clears the cover and reports the error.
        val id = startUpload.execute(uri, networkEid, newsEid, purpose)
        launch {
            when (val s = uploadRepository.finished(id).state) {
                is UploadModel.State.Finished -> update { copy(isUploadHeaderImageInProgress = false, headerBackgroundEid = OneShot(s.attachmentEid)) }
                else -> update { copy(isUploadHeaderImageInProgress = false, coverImage = null, error = OneShot((s as UploadModel.State.Failed).error)) }
            }
        }
    }

    /**
     * Stores the uploaded cover's eid; onSendClicked prefers it over the header fallbacks.
     */
    fun saveHeaderBackgroundEid(eid: String, newsEid: String) = news { copy(headerBackgroundEid = eid) }

    // ---- attachments ----

    fun attachMediaClicked() {
        val options = mutableSetOf(AttachmentOption.ImageCamera, AttachmentOption.ImageGallery, AttachmentOption.Attachment)
        // Video is offered only while the videos list is empty.
        if (current.videos.isEmpty()) options += AttachmentOption.VideoGallery()
        update { copy(showAttachmentOptions = OneShot(options), hideKeyboard = OneShot(Unit)) }
    }

    /** Uploads a file ([mimeType] "image", "video", or null for any other file) as an attachment of the item. */
    fun uploadFile(newsEid: String, filePath: String, mimeType: String?, contentType: MessageModel.Type) {
        // A null mimeType is treated as "file", both for the upload and for the attachment type.
        val uploadType = mimeType ?: "file"
        val type = when (uploadType) { "image" -> AttachmentType.IMAGE; "video" -> AttachmentType.VIDEO; else -> AttachmentType.FILE }
        // The upload id, as a string, becomes the list id of the placeholder and later the key in
        // attachmentEids.
        val id = startUpload.execute(filePath, networkEid, newsEid, uploadType)
        // The placeholder is marked as uploading, which keeps status at CANNOT_SEND until it is
        // replaced or removed.
        val item = ComposeAttachmentUiModel(id.toString(), true, "", android.net.Uri.parse(filePath).lastPathSegment.orEmpty(), filePath, type, true)
        setAttachment(item)
        launch {
            val upload = uploadRepository.finished(id)
            when (val s = upload.state) {
                is UploadModel.State.Finished -> {
                    // If the user deleted the placeholder during the upload, the result is dropped
                    // and no eid is recorded, so it is not sent.
                    if ((current.images + current.files + current.videos).none { it.id == item.id }) return@launch
                    attachmentEids[item.id] = s.attachmentEid
                    // Same id, so setAttachment replaces the placeholder in place with the
                    // uploaded name and preview.
                    setAttachment(item.copy(isUploadInProgress = false, name = upload.name, previewUri = s.url))
                }
                else -> {
                    // A failed upload removes its placeholder and posts a one-shot failure.
                    removeAttachment(item)
                    update { copy(uploadAttachmentFailed = OneShot(Unit)) }
                }
            }
        }
    }

    /** Without a choice ([resize] null), over-size images first ask whether to shrink them; [resize] true shrinks them. */
    fun uploadImages(newsEid: String, imageUris: List<String>, type: MessageModel.Type, resize: Boolean? = null) = launch {
        // Only when no choice has been made yet, this counts images whose size fails
        // ImageUtils.isImageResolutionValid, reading the sizes on IO. An image whose size cannot
        // be read counts as valid.
        val invalid = if (resize == null) withContext(Dispatchers.IO) {
            imageUris.count { uri ->
                runCatching { fileHelper.getImageWidthAndHeightFromUri(uri) }.getOrNull()?.let { (w, h) -> !ImageUtils.isImageResolutionValid(w, h) } ?: false
            }
        } else 0
        // Example: three uris with one too large. The whole batch waits on a confirmation that
        // carries all three uris and the count 1. Calling back with resize true shrinks all three
        // on IO; false uploads the originals.
        if (invalid > 0) {
            update { copy(showImageResizeConfirmation = OneShot(ComposeNewsState.ImageResizeConfirmation(imageUris, invalid))) }
        } else {
            val uris = if (resize == true) withContext(Dispatchers.IO) { imageUris.map(fileHelper::resizeImageToValidResolution) } else imageUris
            uris.forEach { uploadFile(newsEid, it, "image", type) }
        }
    }

    private fun setAttachment(item: ComposeAttachmentUiModel) {
        // Replaces the entry with the same id or appends the item. Updating a placeholder
        // therefore keeps its position.
        fun List<ComposeAttachmentUiModel>.with() = if (any { it.id == item.id }) map { if (it.id == item.id) item else it } else this + item
        update {
            when (item.type) {
                AttachmentType.IMAGE -> copy(images = images.with())
                // Adding or updating a video also posts toggleAttachMenu false.
                AttachmentType.VIDEO -> copy(videos = videos.with(), toggleAttachMenu = OneShot(false))
                AttachmentType.FILE -> copy(files = files.with())
            }
        }
    }

    private fun removeAttachment(item: ComposeAttachmentUiModel) = update {
        // Removes the id from all three lists, so the caller does not need the type. Removing a
        // video posts toggleAttachMenu true.
        copy(images = images.filter { it.id != item.id }, files = files.filter { it.id != item.id }, videos = videos.filter { it.id != item.id },
            toggleAttachMenu = if (item.isVideo) OneShot(true) else toggleAttachMenu)
    }

    fun deleteAttachment(attachment: ComposeAttachmentUiModel) {
        // Dropping the eid as well keeps the attachment out of the send request.
        attachmentEids.remove(attachment.id)
        removeAttachment(attachment)
    }

    fun sendImageRemovedEvent(attachment: ComposeAttachmentUiModel, type: MessageModel.Type) = analyticsWrapper.logEvent(
        Event.SimpleEvent("Image Removed", mapOf("Upload skipped" to attachment.isUploadInProgress, "Content type" to type.type))
    )

    fun imageClicked(newsEid: String, type: MessageModel.Type, attachment: ComposeAttachmentUiModel) {
        val images = current.images
        update {
            // indexOf gives -1 when the clicked image is no longer in the list, and maxOf turns
            // that into the first image.
            copy(openImages = OneShot(ComposeNewsState.OpenImages(images.map { it.previewUri }, images.map { it.name }, maxOf(0, images.indexOf(attachment)))))
        }
    }

    // ---- leaving ----

    fun onBackPressed() = update { copy(showDiscardMessage = OneShot(!news?.title.isNullOrBlank() || !news?.body.isNullOrBlank())) }

    /** Refuses an item without a title; else publishes it (scheduled when its publish date is to come). */
    fun onSendClicked(isEditing: Boolean) {
        // Without a model, nothing happens.
        val news = current.news ?: return
        val title = news.title.orEmpty()
        if (title.isBlank()) {
            val message = "The news item needs a title."
            update { copy(error = OneShot(LocalError(LocalError.Code.UNKNOWN, message, null, message))) }
            return
        }
        // SENDING is set before the request is built. It holds through status until the error
        // handler in launch clears it; success leaves it in place.
        update { copy(status = ComposeNewsState.Status.SENDING, hideKeyboard = OneShot(Unit)) }
        val restriction = news.restrictionState
        // HTML is sent unless the user accepted losing the formatting. For the header: the
        // uploaded eid if there is one, an empty string when there is neither eid nor header
        // image, and null when only the existing header image remains. Attachments go in order
        // images, files, videos, and entries without an eid in attachmentEids are left out.
        // publishAt becomes epoch millis, or null when unset.
        val request = NewsRequest(
            title, if (news.htmlBody != null && !news.loseFormattingAcknowledged) news.htmlBody else news.body,
            news.recipients.firstOrNull()?.eid, news.headerBackgroundEid ?: if (news.headerImage == null) "" else null,
            (current.images + current.files + current.videos).mapNotNull { attachmentEids[it.id] },
            news.isAcknowledgeable, !restriction.isCommentDisabled, !restriction.isReactionDisabled,
            news.publishAt?.toInstant()?.toEpochMilli(), "PUBLISHED"
        )
        launch {
            if (isEditing) newsService.editNews(networkEid, newsEid, request) else newsService.createNews(networkEid, request)
            // The success one-shot tells the screen whether videos were attached.
            update { copy(sendingSucceed = OneShot(ComposeNewsState.SendingSucceed(videos.isNotEmpty()))) }
        }
    }

    private companion object {
        /**
         * Matches a '<' followed by a letter and any characters up to the next '>'.
         */
        val HTML = Regex("<[a-zA-Z][^>]*>")
    }
}
