package com.vallelix.module.data.model.api.request

import java.time.LocalTime

/** A change of the signed-in user's do-not-disturb state: only the fields that are not null change. */
data class DndRequest(
    val enabled: Boolean? = null,
    val schedule: Boolean? = null,
    val startTime: LocalTime? = null,
    val endTime: LocalTime? = null
)
