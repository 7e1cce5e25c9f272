/*
 * Holds one attachment shown on the compose screen, deriving image, video, GIF and delete flags
 * from its type, upload state and optional Giphy id at construction.
 */
package com.vallelix.feature.compose.message

data class ComposeAttachmentUiModel(
    val id: String,
    val isUploadInProgress: Boolean,
    val size: String,
    val name: String,
    val previewUri: String,
    val type: AttachmentType,
    val isNewUpload: Boolean,
    val giphyId: String? = null,
) {
    val isImage: Boolean = type == AttachmentType.IMAGE
    val isVideo: Boolean = type == AttachmentType.VIDEO
    /**
     * Depends only on giphyId, so a GIF can carry any AttachmentType.
     */
    val isGif: Boolean = giphyId != null
    // Videos can only be deleted while they are new uploads
    val canDelete: Boolean = isNewUpload || !isVideo

    enum class AttachmentType {
        VIDEO, IMAGE, FILE,
    }
}
