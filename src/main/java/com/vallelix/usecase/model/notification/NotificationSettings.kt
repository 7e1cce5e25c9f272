package com.vallelix.usecase.model.notification

import com.vallelix.module.data.model.api.response.DeviceResponse
import com.vallelix.module.data.model.api.response.NotificationTypeResponse
import com.vallelix.module.data.model.domain.NotificationItem

/** The notification settings of this device: every kind with its switch, and the privacy level. */
data class NotificationSettings(
    val items: List<NotificationItem>,
    val privacyLevel: PrivacyLevel
) {
    /** How much a notification shows on the lock screen. */
    enum class PrivacyLevel { FULL, SENDER_ONLY, HIDDEN }

    /**
     * False for a type missing from items as well as for one switched off.
     */
    fun isEnabled(type: NotificationTypeResponse) = items.any { it.type == type && it.enabled }

    /**
     * of() lists every NotificationTypeResponse value in declaration order; a missing privacy
     * level gives FULL.
     */
    companion object {
        /** A kind the registration does not name is on. */
        fun of(device: DeviceResponse) = NotificationSettings(
            NotificationTypeResponse.values().map { NotificationItem(it, device.notificationTypes[it] ?: true) },
            device.privacyLevel ?: PrivacyLevel.FULL
        )
    }
}
