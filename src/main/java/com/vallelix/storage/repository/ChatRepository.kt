package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton

/** The chats of the open network, cached for the session. */
@Singleton
class ChatRepository @Inject constructor() {
    private val conversationsByEid = mutableMapOf<String, Any>()

    /** Drops the cache without telling observers, e.g. when another network is opened. */
    @Synchronized
    fun clearSilently() {
        conversationsByEid.clear()
    }
}
