package com.vallelix.module.data.model.api.response

/**
 * An event as the API returns it; dates are ISO local date-times. [rsvp] is the user's answer (a RsvpStatus
 * name, null when not invited), [rsvpCounts] the invitees per answer, [attendees] the first who attend and
 * [reminder] the user's reminder (null where reminders are off).
 */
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
    val isCancelled: Boolean = false,
    val isLocationEdited: Boolean = false,
    val rsvp: String? = null,
    val rsvpCounts: Map<String, Int> = emptyMap(),
    val attendees: List<MessageResponse.Author> = emptyList(),
    val reminder: EventReminderResponse? = null,
)

/** A reminder of one event, or the user's default for all events: [minutesBefore] the start, null for none. */
data class EventReminderResponse(
    val minutesBefore: Int? = null,
    val canSetReminder: Boolean = true,
    val isReminderActive: Boolean = false,
)
