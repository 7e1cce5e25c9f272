package com.vallelix.module.data.model.domain

/** A file attached to a message, as the API returns it. */
sealed interface AttachmentModel {
    /**
     * eid names the file at the server; size falls back to 0 in each subtype when it is unknown.
     */
    val eid: String
    val url: String
    val name: String
    val size: Long
}

data class ImageModel(override val eid: String, override val url: String, override val name: String, override val size: Long = 0) : AttachmentModel

/**
 * hls is null when no HLS stream is given; url is present either way.
 */
data class VideoModel(override val eid: String, override val url: String, override val name: String, override val size: Long = 0, val hls: String? = null) : AttachmentModel

data class FileModel(override val eid: String, override val url: String, override val name: String, override val size: Long = 0, val mimeType: String? = null) : AttachmentModel

/** A video as pages and news carry it (with its HLS stream). */
typealias LegacyVideoModel = VideoModel

/** A file attachment with its mime type. */
typealias FileAttachmentModel = FileModel
