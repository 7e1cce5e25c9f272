package com.vallelix.ui.event

import androidx.lifecycle.Observer

/** Observes [Event]s and calls [onEventUnhandledContent] only for content not handled before. */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {

    override fun onChanged(value: Event<T>) {
        // Already handled content is skipped, so an event LiveData delivers again to a new
        // observer does nothing.
        value.getContentIfNotHandled()?.let(onEventUnhandledContent)
    }
}
