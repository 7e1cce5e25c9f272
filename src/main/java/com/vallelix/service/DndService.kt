package com.vallelix.service

import java.util.concurrent.CopyOnWriteArraySet
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Tells its listeners when a user's do-not-disturb state changes elsewhere (another device, the
 * schedule), as the server's real-time messages report it.
 */
@Singleton
class DndService @Inject constructor() {

    /**
     * A copy-on-write set, so listeners can be added or removed from any thread, even during a
     * dispatch. A listener added twice is held once.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** A real-time message: [userEid]'s do-not-disturb is now [enabled]. */
    fun onDndChanged(userEid: String, enabled: Boolean) {
        // Runs on the caller's thread, over a snapshot of the listeners.
        listeners.forEach { it.onDndChange(userEid, enabled) }
    }

    interface Listener {
        fun onDndChange(userEid: String, enabled: Boolean)
    }
}
