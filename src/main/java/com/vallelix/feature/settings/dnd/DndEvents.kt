package com.vallelix.feature.settings.dnd

import com.vallelix.module.data.model.api.response.DndResponse

/** One-time events of the do-not-disturb screen. */
sealed class DndEvents {
    /**
     * A message to show once, such as a confirmation.
     */
    data class Info(val text: String) : DndEvents()
    data class Error(val error: Throwable) : DndEvents()
    /**
     * Asks for a time picker, with the current settings to start it from.
     */
    data class TimePickerStartTime(val dnd: DndResponse) : DndEvents()
    data class TimePickerEndTime(val dnd: DndResponse) : DndEvents()
}

/** A host told when a settings screen shows its content. */
interface DataLoadingListener {
    fun onDataLoaded()
}
