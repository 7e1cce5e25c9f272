package com.vallelix.module.data.model.api.response

import com.vallelix.usecase.model.notification.NotificationSettings

/**
 * This device's registration for push notifications: which kinds it receives and how much of a
 * notification shows ([privacyLevel]).
 */
data class DeviceResponse(
    val type: String = "android",
    val deviceId: String = "",
    val notificationTypes: Map<NotificationTypeResponse, Boolean> = emptyMap(),
    val privacyLevel: NotificationSettings.PrivacyLevel? = null,
    val whitelabelApp: String? = null,
    val notificationProvider: String? = null,
    val appVersion: String? = null
)
