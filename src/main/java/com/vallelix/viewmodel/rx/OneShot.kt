package com.vallelix.viewmodel.rx

import android.os.Handler
import android.os.Looper

/**
 * A one-time event carried inside a UI state: a navigation, an error, a snackbar text.
 *
 * Screens read it as `state.event.get(state)`: the consumer passed is the state being rendered.
 * The first consumer that asks receives the value; every observer rendering that same state object
 * in the same main-thread turn receives it too (several fragments may observe one state). After
 * that the event is spent, so a state handed out again later (re-observed after a configuration
 * change) or a copy of the state that still holds this instance gives `null`.
 *
 * On a thread without a [Looper] the event stays bound to its first consumer only.
 */
class OneShot<T>(private val value: T?) {

    /**
     * The first consumer handed the value. Later callers are compared with it by identity.
     */
    private var consumer: Any? = null
    private var spent = false

    /** The value if [consumer] may still see it, else `null`. */
    @Synchronized
    operator fun get(consumer: Any): T? {
        // An empty or spent event gives null to everyone, including its first consumer.
        if (value == null || spent) return null
        val owner = this.consumer
        if (owner == null) {
            this.consumer = consumer
            // The posted task runs after the current looper message, so other observers rendering
            // this state in the same turn still get the value. With no looper the event is never
            // marked spent.
            Looper.myLooper()?.let { looper -> Handler(looper).post { markSpent() } }
            return value
        }
        // Identity, not equality: an equal copy of the state is a different consumer and gets
        // null.
        return if (owner === consumer) value else null
    }

    /** Runs [block] with the value when [get] hands it to [consumer]. */
    inline fun consume(consumer: Any, block: (T) -> Unit) {
        get(consumer)?.let(block)
    }

    /**
     * Runs from the posted task; synchronized with get.
     */
    @Synchronized
    private fun markSpent() {
        spent = true
    }

    override fun toString(): String = "OneShot(value=$value, spent=$spent)"

    companion object {
        /** An event that never fires. */
        @JvmStatic
        fun <T> empty(): OneShot<T> = OneShot(null)
    }
}
