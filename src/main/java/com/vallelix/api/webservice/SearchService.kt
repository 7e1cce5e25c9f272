package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.response.SearchResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface SearchService {

    /** The hits for [query] with the counts per type: the first few of each type, or a page of one [type]. */
    @GET("networks/{networkEid}/search")
    suspend fun search(
        @Path("networkEid") networkEid: String,
        @Query("q") query: String,
        @Query("type") type: String?,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int?,
    ): SearchResponse

    /** The user's earlier queries that start with [query], newest first. */
    @GET("networks/{networkEid}/search/suggestions")
    suspend fun getSuggestions(@Path("networkEid") networkEid: String, @Query("q") query: String): List<String>
}
