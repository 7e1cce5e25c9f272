package com.vallelix.module.data.model.domain

import com.vallelix.module.data.model.api.response.NotificationTypeResponse

/** One kind of notification and whether this device receives it. */
data class NotificationItem(
    val type: NotificationTypeResponse,
    val enabled: Boolean
)
