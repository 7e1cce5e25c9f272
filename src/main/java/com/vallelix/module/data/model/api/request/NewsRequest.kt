package com.vallelix.module.data.model.api.request

/**
 * A news item to create or edit: [status] "DRAFT" keeps it unpublished, "PUBLISHED" publishes it (a [publishAt]
 * in the future, epoch millis, schedules it). [attachmentEids] and [headerBackgroundEid] are uploads' eids.
 */
data class NewsRequest(
    val title: String?,
    val body: String?,
    val recipientEid: String?,
    val headerBackgroundEid: String?,
    val attachmentEids: List<String>,
    val isAcknowledgeable: Boolean,
    val isCommentable: Boolean,
    val isReactable: Boolean,
    val publishAt: Long?,
    val status: String,
)
