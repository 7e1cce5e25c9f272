package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.request.NewsRequest
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.PageResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface NewsService {

    /** A page (from [offset]) of the network's news with one of [statuses] (comma-separated), newest first. */
    @GET("networks/{networkEid}/news")
    suspend fun getNews(
        @Path("networkEid") networkEid: String,
        @Query("status") statuses: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): PageResponse<MessageResponse>

    /** One news item as the user sees it (which marks it read); 404 for an unknown one. */
    @GET("networks/{networkEid}/news/{newsEid}")
    suspend fun getNewsItem(@Path("networkEid") networkEid: String, @Path("newsEid") newsEid: String): MessageResponse

    /** Creates a news item (422 without a title). */
    @POST("networks/{networkEid}/news")
    suspend fun createNews(@Path("networkEid") networkEid: String, @Body request: NewsRequest): MessageResponse

    /**
     * Takes the same NewsRequest as createNews and answers the item as MessageResponse, like
     * getNewsItem, so an edit can replace the shown item directly.
     */
    @PUT("networks/{networkEid}/news/{newsEid}")
    suspend fun editNews(@Path("networkEid") networkEid: String, @Path("newsEid") newsEid: String, @Body request: NewsRequest): MessageResponse

    /** Makes a draft copy of a news item. */
    @POST("networks/{networkEid}/news/{newsEid}/duplicate")
    suspend fun duplicateNews(@Path("networkEid") networkEid: String, @Path("newsEid") newsEid: String): MessageResponse

    /**
     * A POST without a body that answers the item as it is afterwards, so the screen can refresh
     * from the answer.
     */
    @POST("networks/{networkEid}/news/{newsEid}/acknowledge")
    suspend fun acknowledgeNews(@Path("networkEid") networkEid: String, @Path("newsEid") newsEid: String): MessageResponse

    /** The groups the user may post news to, the network first; empty when they may not post news. */
    @GET("networks/{networkEid}/news/recipients")
    suspend fun getNewsRecipients(@Path("networkEid") networkEid: String): List<GroupResponse>
}
