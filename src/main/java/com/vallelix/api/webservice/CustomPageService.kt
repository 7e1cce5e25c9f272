package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.response.CustomPageResponse
import com.vallelix.module.data.model.api.response.TranslationResponse
import retrofit2.http.GET
import retrofit2.http.Path

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface CustomPageService {

    /** One page with its blocks; 404 for a page the user can't see. */
    @GET("networks/{networkEid}/pages/{pageEid}")
    suspend fun getPage(@Path("networkEid") networkEid: String, @Path("pageEid") pageEid: String): CustomPageResponse

    /** The page's title and body in the user's language. */
    @GET("networks/{networkEid}/pages/{pageEid}/translation")
    suspend fun getPageTranslation(@Path("networkEid") networkEid: String, @Path("pageEid") pageEid: String): TranslationResponse
}
