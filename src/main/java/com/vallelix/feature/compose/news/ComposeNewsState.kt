/*
 * Holds everything the news composer shows as one immutable snapshot. Plain fields such as the
 * draft, the send status, the attachment lists and the upload and resize flags persist from one
 * state to the next. Each OneShot field carries a one-time event instead, such as opening the date
 * picker or recipient list, hiding the keyboard, confirming a resize, or reporting success or an
 * error. The nested types are the payloads of those events.
 */
package com.vallelix.feature.compose.news

import com.vallelix.feature.compose.event.CoverImage
import com.vallelix.feature.compose.event.CoverMenuRequest
import com.vallelix.feature.compose.message.ComposeAttachmentUiModel
import com.vallelix.feature.header.Events
import com.vallelix.feature.options.AttachmentOption
import com.vallelix.module.data.model.domain.ComposeNewsModel
import com.vallelix.viewmodel.rx.OneShot
import java.time.ZonedDateTime

/** What the news composer shows. */
data class ComposeNewsState(
    val news: ComposeNewsModel? = null,
    val status: Status = Status.CANNOT_SEND,
    val duplicateNewsEnabled: Boolean = true,
    val acknowledgeableEnabled: Boolean = false,
    val isSingleRecipient: Boolean = false,
    val recipientRemovedByUser: Boolean = false,
    val isUploadHeaderImageInProgress: Boolean = false,
    val coverImage: CoverImage? = null,
    val images: List<ComposeAttachmentUiModel> = emptyList(),
    val files: List<ComposeAttachmentUiModel> = emptyList(),
    val videos: List<ComposeAttachmentUiModel> = emptyList(),
    val isResizingImage: Boolean = false,
    val headerBackgroundEid: OneShot<String> = OneShot.empty(),
    val openPublishDatePicket: OneShot<PublishDate> = OneShot.empty(),
    val openRecipientList: OneShot<Unit> = OneShot.empty(),
    val hideKeyboard: OneShot<Unit> = OneShot.empty(),
    val showDiscardMessage: OneShot<Boolean> = OneShot.empty(),
    val toggleAttachMenu: OneShot<Boolean> = OneShot.empty(),
    val showAttachmentOptions: OneShot<Set<AttachmentOption>> = OneShot.empty(),
    val showImageResizeConfirmation: OneShot<ImageResizeConfirmation> = OneShot.empty(),
    val openImages: OneShot<OpenImages> = OneShot.empty(),
    val sendingSucceed: OneShot<SendingSucceed> = OneShot.empty(),
    val error: OneShot<Throwable> = OneShot.empty(),
    val uploadAttachmentFailed: OneShot<Unit> = OneShot.empty(),
    val showCoverImageMenu: OneShot<CoverMenuRequest> = OneShot.empty(),
    val events: OneShot<Events> = OneShot.empty(),
    val cropAbleImage: OneShot<CoverImage> = OneShot.empty(),
) {
    // Unlike the message composer's Status, there is no succeeded value here; a finished send is
    // reported through the sendingSucceed event instead.
    enum class Status { CAN_SEND, CANNOT_SEND, SENDING }

    // The payload of openPublishDatePicket: the date to show, with its time zone.
    data class PublishDate(val date: ZonedDateTime)

    // The payload of showImageResizeConfirmation: the image uris waiting for a resize, plus how
    // many chosen images were invalid.
    data class ImageResizeConfirmation(val imageUris: List<String>, val invalidImagesCount: Int)

    // The payload of openImages: the image urls, their names, and the position of the selected
    // item.
    data class OpenImages(val imageUrls: List<String>, val imageNames: List<String>, val selectedItemPosition: Int)

    // The payload of sendingSucceed; hasVideo tells whether the sent news carried a video.
    data class SendingSucceed(val hasVideo: Boolean)
}
