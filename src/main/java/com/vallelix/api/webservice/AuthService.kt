package com.vallelix.api.webservice

import com.vallelix.api.interceptor.AuthenticationInterceptor
import com.vallelix.module.data.model.api.response.LoginInfoResponse
import com.vallelix.module.data.model.api.response.TokenResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Sign-in endpoints, on the environment's auth base URL. Built without a call adapter, so every
 * method returns a plain Call. None of them sends the access token: they are how one is obtained.
 */
interface AuthService {

    /**
     * OAuth password grant. Refused with HTTP 400 {"error": "invalid_grant", "backoff": N} or
     * HTTP 429 {"error": "rate_limited", "backoff": N}.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    @Headers(AuthenticationInterceptor.NO_AUTHENTICATION_HEADER)
    fun passwordGrant(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("grant_type") grantType: String = GRANT_TYPE_PASSWORD
    ): Call<TokenResponse>

    /** OAuth refresh grant: a new access token (and refresh token) for the stored refresh token. */
    @FormUrlEncoded
    @POST("oauth/token")
    @Headers(AuthenticationInterceptor.NO_AUTHENTICATION_HEADER)
    fun refreshGrant(
        @Field("refresh_token") refreshToken: String,
        @Field("grant_type") grantType: String = GRANT_TYPE_REFRESH_TOKEN
    ): Call<TokenResponse>

    /** Which identity provider signs this user in; without a username, the app's default one. */
    @GET("login-info")
    @Headers(AuthenticationInterceptor.NO_AUTHENTICATION_HEADER)
    fun loginInfo(@Query("username") username: String?): Call<LoginInfoResponse>

    /** Sends the user an e-mail with a link to choose a new password. */
    @FormUrlEncoded
    @POST("password-reset")
    @Headers(AuthenticationInterceptor.NO_AUTHENTICATION_HEADER)
    fun requestPasswordReset(@Field("username") username: String): Call<Unit>

    /**
     * Defaults of the grant_type field. passwordGrant and refreshGrant post to the same
     * oauth/token path, so only this value tells the server which grant is meant.
     */
    companion object {
        // The OAuth 2.0 name of the password grant, sent with the username and password.
        const val GRANT_TYPE_PASSWORD = "password"
        // The OAuth 2.0 name of the refresh grant, sent with the stored refresh token alone.
        const val GRANT_TYPE_REFRESH_TOKEN = "refresh_token"
    }
}
