package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.request.ConfirmEmailRequest
import com.vallelix.module.data.model.api.request.EmailAddressRequest
import com.vallelix.module.data.model.api.response.PageResponse
import com.vallelix.module.data.model.api.response.UserResponse
import io.reactivex.rxjava3.core.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface UserService {

    /**
     * Adds an address to the user and has the server mail a confirmation link to it (HTTP 204). Refused with
     * 422 (code 1005) for an address that is no e-mail address.
     */
    @POST("networks/{networkEid}/users/{userEid}/emails")
    suspend fun addEmailAddress(
        @Path("networkEid") networkEid: String,
        @Path("userEid") userEid: String,
        @Body request: EmailAddressRequest
    ): Response<Unit>

    /**
     * Confirms an address with the token of its link (HTTP 204; again for an address the token already
     * confirmed). Refused with 422 (code 1005) for a token that is not the address's.
     */
    @POST("networks/{networkEid}/users/{userEid}/emails/confirm")
    suspend fun confirmEmailAddress(
        @Path("networkEid") networkEid: String,
        @Path("userEid") userEid: String,
        @Body request: ConfirmEmailRequest
    ): Response<Unit>

    /** Makes a confirmed address the user's primary one (HTTP 204); refused with 422 (code 1005) otherwise. */
    @PUT("networks/{networkEid}/users/{userEid}/emails/primary")
    suspend fun makeEmailAddressPrimary(
        @Path("networkEid") networkEid: String,
        @Path("userEid") userEid: String,
        @Body request: EmailAddressRequest
    ): Response<Unit>

    /** The signed-in user. */
    @GET("me")
    fun getCurrentUser(): Single<UserResponse>

    /** The network's users, a page at a time, filtered by [query] on name. */
    @GET("networks/{networkEid}/users")
    suspend fun getUsers(
        @Path("networkEid") networkEid: String,
        @Query("query") query: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): PageResponse<UserResponse>

    /** One user of the network, with what their profile shows (404 for an unknown one). */
    @GET("networks/{networkEid}/users/{userEid}")
    suspend fun getUser(@Path("networkEid") networkEid: String, @Path("userEid") userEid: String): UserResponse
}
