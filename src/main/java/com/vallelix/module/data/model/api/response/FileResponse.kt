package com.vallelix.module.data.model.api.response

/** A folder or a file of a group's files; a file has its [url] and [mimeType]. */
data class FileResponse(
    val eid: String = "",
    val name: String = "",
    val isFolder: Boolean = false,
    val parentEid: String? = null,
    val url: String? = null,
    val mimeType: String? = null,
    val size: Long = 0,
)
