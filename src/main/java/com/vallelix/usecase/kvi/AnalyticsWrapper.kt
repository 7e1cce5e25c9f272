package com.vallelix.usecase.kvi

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Usage analytics. No analytics service can be had in this build: events are written to the
 * device log, and those marked for the session are kept until [clearAll].
 */
@Singleton
class AnalyticsWrapper @Inject constructor() {
    /**
     * Kept only in memory, so a new process starts with an empty list.
     */
    private val sessionEvents = mutableListOf<Event>()

    /**
     * Every event is logged; keepForSession also keeps it until clearAll.
     */
    fun logEvent(event: Event, keepForSession: Boolean = false) {
        if (keepForSession) sessionEvents += event
        Log.i(TAG, "${event.name} ${event.params}")
    }

    /** Forgets what was kept for the session, e.g. when another network is chosen. */
    fun clearAll() {
        sessionEvents.clear()
    }

    private companion object {
        const val TAG = "Analytics"
    }
}
