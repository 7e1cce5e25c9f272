package com.vallelix.module.data.model.domain

/** A custom page: an HTML body with a title, and the files it embeds. */
data class CustomPageModel(
    val eid: String,
    val type: MessageModel.Type,
    val permissions: String,
    val body: String,
    val title: String,
    val attachments: List<AttachmentModel>
)
