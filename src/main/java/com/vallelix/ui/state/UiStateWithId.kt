package com.vallelix.ui.state

/**
 * A screen state that carries a unique id, so two states with equal content can still be told
 * apart (each built state is a new emission).
 */
interface UiStateWithId {
    /**
     * The id differs for each state object, even when the content is equal.
     */
    val stateId: Long
}
