package com.vallelix.usecase.kvi

/** Events the app reports to its usage analytics. */
sealed class Event(val name: String, val params: Map<String, Any?> = emptyMap()) {
    object Login : Event("Login")

    /**
     * For events that have no object of their own; the name is given by the caller.
     */
    class SimpleEvent(eventName: String, eventProperties: Map<String, Any?> = emptyMap()) : Event(eventName, eventProperties)
}
