package com.vallelix.feature.compose.message

import com.vallelix.module.data.model.domain.UrlMetaModel
import com.vallelix.ui.models.UserUiModel
import com.vallelix.viewmodel.rx.OneShot

/** What the composer shows. */
data class ComposeState(
    val status: Status = Status.CANNOT_SEND,
    val message: OneShot<CharSequence> = OneShot.empty(),
    val recipient: RecipientUiModel? = null,
    val hasVideoAttachment: Boolean = false,
    val hasImageAttachment: Boolean = false,
    val isResizingImage: Boolean = false,
    val showEmbedPlaceholder: Boolean = false,
    val isShowUserSuggestions: Boolean = false,
    val isShowFooterLayout: Boolean = true,
    val images: List<ComposeAttachmentUiModel> = emptyList(),
    val gifs: List<ComposeAttachmentUiModel> = emptyList(),
    val files: List<ComposeAttachmentUiModel> = emptyList(),
    val videos: List<ComposeAttachmentUiModel> = emptyList(),
    val embedUrl: UrlMetaModel? = null,
    val userSuggestions: UserSuggestions? = null,
    val error: OneShot<Throwable> = OneShot.empty(),
    val showImageResizeConfirmation: OneShot<ImageResizeConfirmation> = OneShot.empty(),
    val openImages: OneShot<OpenImages> = OneShot.empty(),
    val sendingSucceed: OneShot<Unit> = OneShot.empty(),
    val uploadAttachmentFailed: OneShot<Unit> = OneShot.empty(),
    /** Whether the comment and chat composer shows at all. */
    val isShowUI: Boolean = true,
    /** The conversation a first chat message to a user started. */
    val receivedRealConversationEid: OneShot<String> = OneShot.empty(),
) {
    /**
     * A new composer starts at CANNOT_SEND, so sending is off until the state says otherwise.
     */
    enum class Status { CAN_SEND, CANNOT_SEND, SENDING, SENDING_SUCCEED }

    /** Users matching the "@" word that spans [start] to [end] of the body. */
    data class UserSuggestions(val suggestions: List<UserUiModel>, val start: Int, val end: Int)

    /**
     * invalidImagesCount is how many of imageUris were found over-size; the whole list is carried
     * so every image can be handled once the user answers.
     */
    data class ImageResizeConfirmation(val imageUris: List<String>, val invalidImagesCount: Int)

    /**
     * imageUrls and imageNames line up index for index, and selectedItemPosition indexes both.
     */
    data class OpenImages(val imageUrls: List<String>, val imageNames: List<String>, val selectedItemPosition: Int)
}

/** The recipient row: a group's or the network's name and icon (an image, or a glyph of the icon font). */
data class RecipientUiModel(val eid: String, val name: String?, val iconUri: String?, val iconText: String?)
