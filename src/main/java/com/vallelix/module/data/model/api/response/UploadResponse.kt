package com.vallelix.module.data.model.api.response

/** A file the server keeps after an upload; [url] serves it back. */
data class UploadResponse(val eid: String = "", val url: String = "", val name: String = "", val size: Long = 0, val type: String = "")
