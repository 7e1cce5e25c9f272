package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.request.UpdateRequest
import com.vallelix.module.data.model.api.response.GifResponse
import com.vallelix.module.data.model.api.response.RecipientResponse
import com.vallelix.module.data.model.api.response.UpdateResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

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

    @GET("networks/{networkEid}/messages/{messageEid}")
    suspend fun getMessage(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): UpdateResponse

    /** The metadata (page URL) of a GIF picked for a message. */
    @GET("gifs/{giphyId}")
    suspend fun getGiphyMeta(@Path("giphyId") giphyId: String): GifResponse

    /** Who a message went to (404 for an unknown message). */
    @GET("networks/{networkEid}/messages/{messageEid}/recipients")
    suspend fun getRecipients(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): List<RecipientResponse>
}
