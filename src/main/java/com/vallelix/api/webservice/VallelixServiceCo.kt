package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.request.PrivacyStatementAcceptanceRequest
import com.vallelix.module.data.model.api.request.SetPasswordRequest
import com.vallelix.module.data.model.api.response.PrivacyStatementResponse
import com.vallelix.module.data.model.api.response.TermsResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls.
 * Its methods suspend; those answering without a body return [Response] so the caller checks the status.
 */
interface VallelixServiceCo {

    /** The terms and conditions in force in the network. */
    @GET("networks/{networkEid}/terms")
    suspend fun getTerms(@Path("networkEid") networkEid: String): TermsResponse

    /** Records that the signed-in user accepted the terms [termsEid]; answers 204. */
    @POST("networks/{networkEid}/terms/{termsEid}/acceptance")
    suspend fun acceptTerms(
        @Path("networkEid") networkEid: String,
        @Path("termsEid") termsEid: String
    ): Response<Unit>

    /** The privacy statement in force in the network. */
    @GET("networks/{networkEid}/privacy-statement")
    suspend fun getPrivacyStatement(@Path("networkEid") networkEid: String): PrivacyStatementResponse

    /** Records that the signed-in user accepted a privacy statement version; answers 204. */
    @POST("networks/{networkEid}/privacy-statement/acceptance")
    suspend fun acceptPrivacyStatement(
        @Path("networkEid") networkEid: String,
        @Body request: PrivacyStatementAcceptanceRequest
    ): Response<Unit>

    /** Replaces the signed-in user's (temporary) password; answers 204, or 422 for a password refused. */
    @PUT("me/password")
    suspend fun setPassword(@Body request: SetPasswordRequest): Response<Unit>
}
