package com.vallelix.module.data.model.api.response

/** The kinds of push notification a device can receive, each switched on or off in its registration. */
enum class NotificationTypeResponse {
    /**
     * NotificationItem pairs each of these with whether this device receives it.
     */
    NEW_UPDATE, NEW_COMMENT, MENTION, NEW_EVENT, EVENT_REMINDER, NEW_CHAT_MESSAGE
}
