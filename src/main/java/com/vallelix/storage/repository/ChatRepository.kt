package com.vallelix.storage.repository

import com.vallelix.api.webservice.ChatService
import com.vallelix.module.data.model.api.request.ConversationRequest
import com.vallelix.module.data.model.api.response.ChatMessageResponse
import com.vallelix.module.data.model.api.response.ConversationResponse
import com.vallelix.module.data.model.api.response.PageResponse
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import javax.inject.Inject
import javax.inject.Singleton

/** The chats of the open network, cached for the session. */
@Singleton
class ChatRepository @Inject constructor(private val chatService: ChatService) {
    private val conversationsByEid = mutableMapOf<String, Any>()
    /**
     * Emissions are not replayed. A subscriber only gets eids sent while it collects. If slow
     * subscribers fill the 16-slot buffer, tryEmit returns false and that eid is lost.
     */
    private val changes = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** The live emitter: the eid of each conversation that got a new message from this device. */
    val conversationChanges: SharedFlow<String> = changes

    suspend fun getConversations(networkEid: String, page: Int, limit: Int): PageResponse<ConversationResponse> =
        chatService.getConversations(networkEid, page, limit).also { cache(it.items) }

    suspend fun getConversation(networkEid: String, conversationEid: String): ConversationResponse =
        chatService.getConversation(networkEid, conversationEid).also { cache(listOf(it)) }

    /** The user's conversation with exactly these users, or null when there is none yet. */
    suspend fun findConversationWith(networkEid: String, userEids: List<String>): ConversationResponse? =
        chatService.getConversations(networkEid, 1, 1, userEids.sorted().joinToString(",")).items.firstOrNull()

    suspend fun createConversation(networkEid: String, userEids: List<String>): ConversationResponse =
        chatService.createConversation(networkEid, ConversationRequest(userEids = userEids)).also { cache(listOf(it)) }

    suspend fun getMessages(networkEid: String, conversationEid: String, page: Int, limit: Int): PageResponse<ChatMessageResponse> =
        chatService.getMessages(networkEid, conversationEid, page, limit)

    suspend fun setMuted(networkEid: String, conversationEid: String, muted: Boolean): ConversationResponse =
        chatService.setMuted(networkEid, conversationEid, ConversationRequest(muted = muted)).also { cache(listOf(it)) }

    suspend fun leaveConversation(networkEid: String, conversationEid: String) {
        val response = chatService.leaveConversation(networkEid, conversationEid)
        // A non-2xx answer throws before the cache or subscribers are touched.
        if (!response.isSuccessful) throw retrofit2.HttpException(response)
        synchronized(this) { conversationsByEid.remove(conversationEid) }
        // Leaving also counts as a change, so lists drop the conversation.
        changes.tryEmit(conversationEid)
    }

    /** Tells the emitter's subscribers that a message was sent to [conversationEid]. */
    fun messageSent(conversationEid: String) {
        changes.tryEmit(conversationEid)
    }

    @Synchronized
    private fun cache(conversations: List<ConversationResponse>) {
        // A later response for the same eid replaces the earlier one.
        conversations.forEach { conversationsByEid[it.eid] = it }
    }

    /** Drops the cache without telling observers, e.g. when another network is opened. */
    @Synchronized
    fun clearSilently() {
        conversationsByEid.clear()
    }
}
