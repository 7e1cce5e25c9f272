package com.vallelix.module.data.model.api.response

/** An update (or comment) as the API returns it after posting, editing or reading it. */
data class UpdateResponse(
    val eid: String = "",
    val type: String = "update",
    val body: String? = null,
    val recipientEid: String? = null,
    val recipientType: String? = null,
    val recipientName: String? = null,
    val attachments: List<UploadResponse> = emptyList(),
    val giphyIds: List<String> = emptyList(),
)
