package com.vallelix.storage.repository

import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * The items of an Rx stream as a cold Flow: each collection subscribes, and cancelling it disposes the
 * subscription. Lets the coroutine repositories share the logic of their Rx twins.
 */
internal fun <T : Any> Observable<T>.asFlow(): Flow<T> = callbackFlow {
    // trySend, not send, because the Rx callback cannot suspend. An error closes the flow with
    // that error; completion closes it normally.
    val disposable = subscribe(
        { trySend(it) },
        { close(it) },
        { close() }
    )
    // Holds the flow open until the collector cancels or the stream ends, then disposes the Rx
    // subscription.
    awaitClose { disposable.dispose() }
}
