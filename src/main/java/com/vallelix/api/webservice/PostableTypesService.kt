package com.vallelix.api.webservice

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface PostableTypesService {

    /**
     * The message types ("update", "poll", "news", "event", "private") the user may post to the network, to group
     * [groupEid] or to user [userEid] (whose timeline offers a private message).
     */
    @GET("networks/{networkEid}/postable-types")
    suspend fun getPostableTypes(
        @Path("networkEid") networkEid: String,
        @Query("groupEid") groupEid: String?,
        @Query("userEid") userEid: String?,
    ): List<String>
}
