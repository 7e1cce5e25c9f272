package com.vallelix.module.data.model.api.request

/** Posts or edits an update or a comment: the body, where it goes, and the uploaded files and GIFs it carries. */
data class UpdateRequest(
    val type: String,
    val body: String,
    val recipientEid: String?,
    val recipientType: String?,
    val attachmentEids: List<String>,
    val giphyIds: List<String>,
)
