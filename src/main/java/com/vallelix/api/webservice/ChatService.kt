package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.request.ConversationRequest
import com.vallelix.module.data.model.api.response.ChatMessageResponse
import com.vallelix.module.data.model.api.response.ConversationResponse
import com.vallelix.module.data.model.api.response.PageResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface ChatService {

    /** A page of the user's conversations, latest activity first; only those with exactly [userEids] when given. */
    @GET("networks/{networkEid}/conversations")
    suspend fun getConversations(
        @Path("networkEid") networkEid: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("userEids") userEids: String? = null
    ): PageResponse<ConversationResponse>

    /**
     * One conversation by its eid, in the same ConversationResponse shape as the list entries and
     * as the answers of createConversation and setMuted.
     */
    @GET("networks/{networkEid}/conversations/{conversationEid}")
    suspend fun getConversation(
        @Path("networkEid") networkEid: String,
        @Path("conversationEid") conversationEid: String
    ): ConversationResponse

    /** Starts a conversation with users (the current user joins it). */
    @POST("networks/{networkEid}/conversations")
    suspend fun createConversation(@Path("networkEid") networkEid: String, @Body request: ConversationRequest): ConversationResponse

    /** A page of a conversation's messages, newest first. */
    @GET("networks/{networkEid}/conversations/{conversationEid}/messages")
    suspend fun getMessages(
        @Path("networkEid") networkEid: String,
        @Path("conversationEid") conversationEid: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): PageResponse<ChatMessageResponse>

    /** Mutes or unmutes the conversation's notifications for the current user. */
    @PUT("networks/{networkEid}/conversations/{conversationEid}/mute")
    suspend fun setMuted(
        @Path("networkEid") networkEid: String,
        @Path("conversationEid") conversationEid: String,
        @Body request: ConversationRequest
    ): ConversationResponse

    /**
     * Returns Response<Unit>, so Retrofit does not throw on a non-2xx status. The caller has to
     * check isSuccessful to know the user really left; the body is never decoded.
     */
    @POST("networks/{networkEid}/conversations/{conversationEid}/leave")
    suspend fun leaveConversation(
        @Path("networkEid") networkEid: String,
        @Path("conversationEid") conversationEid: String
    ): Response<Unit>
}
