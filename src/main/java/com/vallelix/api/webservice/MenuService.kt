package com.vallelix.api.webservice

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Path

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface MenuService {

    /** The network's menu entries, a JSON list of MenuItemModel (read with Moshi, see MenuItemsMenu). */
    @GET("networks/{networkEid}/menu-items")
    suspend fun getMenuItems(@Path("networkEid") networkEid: String): ResponseBody
}
