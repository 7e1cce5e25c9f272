package com.vallelix.viewmodel.rx

import kotlinx.coroutines.flow.Flow

/**
 * The business side of a screen: turns the stream of actions a view model posts into a stream of
 * results. The action flow is hot and shared, so an implementation may subscribe to it several
 * times (for example once per action type, merged).
 */
interface CoInteractor<A, R> {
    /**
     * Returns the results produced for the actions in [action].
     */
    fun actionProcessor(action: Flow<A>): Flow<R>
}
