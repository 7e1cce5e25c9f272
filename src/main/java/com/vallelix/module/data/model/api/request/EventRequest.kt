package com.vallelix.module.data.model.api.request

/** Creates or edits an event; dates are ISO local date-times. [userEids] are a private event's invitees. */
data class EventRequest(
    val title: String,
    val body: String?,
    val location: String?,
    val startDate: String,
    val endDate: String?,
    val isAllDay: Boolean,
    val recipientEid: String?,
    val recipientType: String?,
    val userEids: List<String>?,
    val headerBackgroundEid: String?,
)
