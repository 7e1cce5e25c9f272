package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.response.RoleResponse
import retrofit2.http.GET
import retrofit2.http.Path

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface AppsService {

    /** The roles of the network, for the role picker of integrated apps. */
    @GET("networks/{networkEid}/roles")
    suspend fun getRoles(@Path("networkEid") networkEid: String): List<RoleResponse>
}
