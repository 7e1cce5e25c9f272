package com.vallelix.usecase.news

import com.vallelix.module.data.model.api.websocket.NewsPayload
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * The live changes of news items (a duplication that finished, or failed) while a screen is connected. The app has
 * no live connection to the server: the changes it learns of itself (a duplication's answer) are [publish]ed here.
 */
@Singleton
class ListenForNewsUpdateUseCase @Inject constructor() {

    /**
     * One count for all screens: each connect needs a matching disconnect, and extra disconnects
     * stop at 0.
     */
    private var connections = 0
    /**
     * No replay, and tryEmit never suspends: once 16 payloads wait for a slow collector, further
     * ones are dropped.
     */
    private val events = MutableSharedFlow<NewsPayload>(extraBufferCapacity = 16)

    val updates: SharedFlow<NewsPayload> get() = events

    fun connect() {
        connections++
    }

    fun disconnect() {
        connections = maxOf(0, connections - 1)
    }

    /** Tells the connected screens of [payload]; dropped when none is connected. */
    fun publish(payload: NewsPayload) {
        // Without subscribers the payload is lost too, even while connections is above 0.
        if (connections > 0) events.tryEmit(payload)
    }
}
