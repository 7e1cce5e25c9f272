package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.response.GroupResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface GroupService {

    /** The groups one can post to: the network and its top groups, or the children of [parentEid]; [query] filters by name. */
    @GET("networks/{networkEid}/groups")
    suspend fun getGroups(
        @Path("networkEid") networkEid: String,
        @Query("parentEid") parentEid: String?,
        @Query("query") query: String?
    ): List<GroupResponse>
}
