package com.vallelix.module.data.model.api.response

/** One earlier (or the current) version of an edited message; [editedAt] epoch millis. */
data class EditHistoryResponse(val body: String? = null, val editedAt: Long = 0, val attachments: List<UploadResponse> = emptyList())
