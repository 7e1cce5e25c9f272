package com.vallelix.viewmodel

import androidx.lifecycle.LifecycleOwner
import com.vallelix.ui.event.EventObserver

/** A view model that also sends one-time events (dialogs, pickers, messages) beside its state. */
interface ViewModelUiEvents<T> {
    /**
     * The screen's entry point for one-time events, kept apart from state observation.
     */
    fun observeEvents(owner: LifecycleOwner, observer: EventObserver<T>)
}
