package com.vallelix.module.data.model.api.response

/** An event as the API returns it; dates are ISO local date-times. */
data class EventResponse(
    val eid: String = "",
    val title: String = "",
    val body: String? = null,
    val location: String? = null,
    val startDate: String = "",
    val endDate: String? = null,
    val isAllDay: Boolean = false,
    val recipientEid: String? = null,
    val recipientType: String? = null,
    val recipientName: String? = null,
    val headerBackgroundUrl: String? = null,
)
