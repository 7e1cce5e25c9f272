package com.vallelix.module.data.model.domain

import com.vallelix.module.data.model.api.response.DeviceResponse
import com.vallelix.usecase.model.notification.NotificationSettings

/** This device's registration as the app keeps it: its id and its notification settings. */
data class DeviceModel(
    val deviceId: String,
    val settings: NotificationSettings
) {
    companion object {
        /**
         * The device id is kept as it is, and building the settings is left to
         * NotificationSettings.of.
         */
        fun fromLegacy(response: DeviceResponse) = DeviceModel(response.deviceId, NotificationSettings.of(response))
    }
}
