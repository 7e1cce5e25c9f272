package com.vallelix.api.interceptor

import com.vallelix.util.SharedStorageUtils
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import javax.inject.Inject

/**
 * Signs each API request with "Authorization: Bearer <access token>" from SharedStorageUtils. A
 * request carrying the NO_AUTHENTICATION_HEADER marker (the sign-in calls) goes out without it and
 * without the marker. An expired token is still sent: the server's 401 lets TokenAuthenticator
 * refresh it.
 */
class AuthenticationInterceptor @Inject constructor(
    private val sharedStorageUtils: SharedStorageUtils
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header(NO_AUTHENTICATION) != null) {
            // The marker is meant only for this interceptor; it is stripped so the server never
            // receives it.
            return chain.proceed(request.newBuilder().removeHeader(NO_AUTHENTICATION).build())
        }
        // Read on every request, so a token stored by TokenAuthenticator is used by the next call.
        val accessToken = sharedStorageUtils.accessToken
        // Signed-out calls and calls that bring their own Authorization go out as they are.
        if (accessToken.isNullOrEmpty() || request.header(AUTHORIZATION) != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header(AUTHORIZATION, bearer(accessToken)).build())
    }

    companion object {
        const val AUTHORIZATION = "Authorization"
        const val NO_AUTHENTICATION = "No-Authentication"

        /** For Retrofit's @Headers on calls that must not carry the access token. */
        const val NO_AUTHENTICATION_HEADER = "$NO_AUTHENTICATION: true"

        /**
         * Both this interceptor and TokenAuthenticator build the header here. TokenAuthenticator
         * compares the strings, so the format must stay identical.
         */
        fun bearer(accessToken: String) = "Bearer $accessToken"
    }
}
