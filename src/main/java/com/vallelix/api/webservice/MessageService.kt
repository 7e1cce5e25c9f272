package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.request.MessageSettingsRequest
import com.vallelix.module.data.model.api.request.ReportRequest
import com.vallelix.module.data.model.api.request.UpdateRequest
import com.vallelix.module.data.model.api.response.EditHistoryResponse
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.PageResponse
import com.vallelix.module.data.model.api.response.ReactorResponse
import com.vallelix.module.data.model.api.response.TranslationResponse
import com.vallelix.module.data.model.api.response.GifResponse
import com.vallelix.module.data.model.api.response.RecipientResponse
import com.vallelix.module.data.model.api.response.UpdateResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.PATCH
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface MessageService {

    /** Posts a new update; the answer is the update as the server keeps it. */
    @POST("networks/{networkEid}/messages")
    suspend fun postMessage(@Path("networkEid") networkEid: String, @Body request: UpdateRequest): UpdateResponse

    /** Replaces the body, files and GIFs of an update or comment (404 for an unknown one). */
    @PUT("networks/{networkEid}/messages/{messageEid}")
    suspend fun editMessage(
        @Path("networkEid") networkEid: String,
        @Path("messageEid") messageEid: String,
        @Body request: UpdateRequest
    ): UpdateResponse

    /**
     * Same URL as getMessageDetail, but this one decodes the answer into UpdateResponse and the
     * other into MessageResponse. Both read one JSON body, so any field either model needs must
     * stay in it.
     */
    @GET("networks/{networkEid}/messages/{messageEid}")
    suspend fun getMessage(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): UpdateResponse

    /** The metadata (page URL) of a GIF picked for a message. */
    @GET("gifs/{giphyId}")
    suspend fun getGiphyMeta(@Path("giphyId") giphyId: String): GifResponse

    /** Who a message went to (404 for an unknown message). */
    @GET("networks/{networkEid}/messages/{messageEid}/recipients")
    suspend fun getRecipients(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): List<RecipientResponse>

    /** One message as its detail screen shows it, with what the user may do with it (404 when it is gone). */
    @GET("networks/{networkEid}/messages/{messageEid}")
    suspend fun getMessageDetail(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): MessageResponse

    /** A page of a message's comments, oldest first, or of a comment's replies when [parentCommentEid] is given. */
    @GET("networks/{networkEid}/messages/{messageEid}/comments")
    suspend fun getComments(
        @Path("networkEid") networkEid: String,
        @Path("messageEid") messageEid: String,
        @Query("parentCommentEid") parentCommentEid: String?,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): PageResponse<MessageResponse>

    /**
     * No return type: the body is dropped, and a non-2xx status throws HttpException instead of
     * returning.
     */
    @DELETE("networks/{networkEid}/messages/{messageEid}")
    suspend fun deleteMessage(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String)

    /** Sets the user's reaction ([type] a ReactionType name), or takes it back (null). */
    @PUT("networks/{networkEid}/messages/{messageEid}/reaction")
    suspend fun react(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String, @Body reaction: Map<String, String?>)

    /** Who reacted, for one reaction type or (null) all. */
    @GET("networks/{networkEid}/messages/{messageEid}/reactions")
    suspend fun getReactions(
        @Path("networkEid") networkEid: String,
        @Path("messageEid") messageEid: String,
        @Query("type") type: String?
    ): List<ReactorResponse>

    /**
     * Same TranslationResponse as CustomPageService.getPageTranslation, here for one message.
     */
    @GET("networks/{networkEid}/messages/{messageEid}/translation")
    suspend fun getTranslation(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): TranslationResponse

    /** The versions of an edited message, newest first. */
    @GET("networks/{networkEid}/messages/{messageEid}/history")
    suspend fun getEditHistory(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): List<EditHistoryResponse>

    /**
     * PATCH on the message's own URL changes only the settings in the body, unlike editMessage's
     * PUT, which replaces the content. It answers in the detail shape, MessageResponse, not
     * UpdateResponse.
     */
    @PATCH("networks/{networkEid}/messages/{messageEid}")
    suspend fun changeSettings(
        @Path("networkEid") networkEid: String,
        @Path("messageEid") messageEid: String,
        @Body settings: MessageSettingsRequest
    ): MessageResponse

    /**
     * Posted to the network's reports rather than under a message path, so the ReportRequest alone
     * says what is reported. There is no answer body, and a non-2xx status throws.
     */
    @POST("networks/{networkEid}/reports")
    suspend fun report(@Path("networkEid") networkEid: String, @Body report: ReportRequest)
}
