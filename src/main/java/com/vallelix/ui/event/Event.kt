package com.vallelix.ui.event

/**
 * A value sent through LiveData that must be acted on once: [getContentIfNotHandled] gives it to
 * the first caller only, [peekContent] always.
 */
open class Event<out T>(private val content: T) {

    var hasBeenHandled: Boolean = false
        private set

    /**
     * The first call marks the event handled, so every later call, from any observer, gets null.
     */
    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }

    fun peekContent(): T = content
}
