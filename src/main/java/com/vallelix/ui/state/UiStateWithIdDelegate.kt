package com.vallelix.ui.state

import java.util.concurrent.atomic.AtomicLong

/** Gives each state built with it (`: UiStateWithId by UiStateWithIdDelegate()`) a new id. */
class UiStateWithIdDelegate : UiStateWithId {

    /**
     * The id is taken once per state from a shared atomic counter. The first id is 1, and no two
     * states get the same one.
     */
    override val stateId: Long = nextId.incrementAndGet()

    private companion object {
        val nextId = AtomicLong()
    }
}
