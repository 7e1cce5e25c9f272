package com.vallelix.viewmodel.rx

import kotlinx.coroutines.flow.Flow

/**
 * A reusable slice of an interactor (uploads, message actions...): it handles its own actions and
 * emits its own results, and the owning [CoInteractor] merges them into its stream.
 */
interface CoInteractorDelegate<A, R> {
    /**
     * Gets the owner's whole action flow, so it must pass over actions that aren't its own.
     */
    fun actionProcessor(action: Flow<A>): Flow<R>
}
