package com.vallelix.ui.models

/** One attachment of a message as the renderers show it. */
sealed class AttachmentUiModel {

    /**
     * MessageUiMapper sets all three preview URLs to url and height and width to 0, so these
     * images carry no real size.
     */
    data class Image(
        val url: String,
        val name: String,
        val previewUrlSmall: String?,
        val previewUrlBig: String?,
        val previewFallbackUrl: String?,
        val height: Float,
        val width: Float,
        /** When it was sent, where a chat shows it over the image. */
        val timestamp: String? = null,
    ) : AttachmentUiModel()

    /** A file to download or preview; [size] is the readable size ("2 KB"), [thumbnailResId] the icon of its kind. */
    data class File(
        val fileUrl: String?,
        val fileName: String,
        val mimeType: String?,
        val name: String,
        val size: String,
        val thumbnailResId: Int,
    ) : AttachmentUiModel()

    /** A video; [hls] is its stream once processed. */
    data class Video(
        val url: String,
        val name: String,
        val hls: String?,
        val isProcessing: Boolean,
        val viewsCount: String?,
        val previewUrl: String?,
        /** The upload's eid, which an HTML body's inline video names. */
        val eid: String? = null,
    ) : AttachmentUiModel()

    /**
     * A link's preview; only the url is required, and title, description and image may be missing.
     */
    data class Url(val url: String, val title: String?, val description: String?, val imageUrl: String?) : AttachmentUiModel()

    /** Several images shown as a gallery. */
    data class Slider(val attachments: List<Image>) : AttachmentUiModel()
}
