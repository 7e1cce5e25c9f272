/*
 * The API form of a custom page. toModel turns it into a CustomPageModel, filling null text fields
 * with empty strings and mapping each attachment to an image, video or file model by its type
 * string.
 */
package com.vallelix.module.data.model.api.response

import com.vallelix.module.data.model.domain.CustomPageModel
import com.vallelix.module.data.model.domain.FileModel
import com.vallelix.module.data.model.domain.ImageModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.VideoModel

/** A custom page as the API sends it: its HTML body (its blocks) and the files it embeds. */
data class CustomPageResponse(
    val eid: String,
    val title: String?,
    val body: String?,
    val permissions: String?,
    val attachments: List<PageAttachmentResponse>?
) {
    /**
     * The type is always MessageModel.Type.UNKNOWN. A null attachment list becomes an empty one.
     */
    fun toModel() = CustomPageModel(eid, MessageModel.Type.UNKNOWN, permissions.orEmpty(), body.orEmpty(), title.orEmpty(),
        attachments.orEmpty().map {
            // Only "image" and "video" are matched; any other type, such as "pdf", becomes a
            // FileModel that keeps its mimeType. hls is kept only for videos.
            when (it.type) {
                "image" -> ImageModel(it.eid, it.url, it.name)
                "video" -> VideoModel(it.eid, it.url, it.name, hls = it.hls)
                else -> FileModel(it.eid, it.url, it.name, mimeType = it.mimeType)
            }
        })
}

data class PageAttachmentResponse(val eid: String, val type: String, val url: String, val name: String, val mimeType: String?, val hls: String?)
