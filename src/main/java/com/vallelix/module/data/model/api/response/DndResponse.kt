package com.vallelix.module.data.model.api.response

import java.time.LocalTime

/**
 * A user's do-not-disturb state in a network: on or off now, and the daily schedule (from
 * [startTime] to [endTime]) that turns it on by itself when [schedule] is set.
 */
data class DndResponse(
    val enabled: Boolean = false,
    val schedule: Boolean = false,
    val startTime: LocalTime = LocalTime.of(22, 0),
    val endTime: LocalTime = LocalTime.of(7, 0)
) {
    /**
     * These getters only mirror the fields under other names. The default schedule, 22:00 to
     * 07:00, runs across midnight.
     */
    val dndEnabled: Boolean get() = enabled
    val scheduleEnabled: Boolean get() = schedule
    val start: LocalTime get() = startTime
    val end: LocalTime get() = endTime
}
