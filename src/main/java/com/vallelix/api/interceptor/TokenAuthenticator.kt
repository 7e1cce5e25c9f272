package com.vallelix.api.interceptor

import com.vallelix.api.webservice.AuthService
import com.vallelix.util.Logger
import com.vallelix.util.SharedStorageUtils
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import java.io.IOException
import javax.inject.Inject
import javax.inject.Provider

/**
 * On a 401 to a signed request, refreshes the access token with the stored refresh token (a
 * synchronous refresh grant through AuthService), stores the new tokens and retries the request
 * once. Gives up (null, so the 401 reaches the caller) when there is no refresh token, the refresh
 * fails, or the retry is refused too. A refresh token the server refuses ends the session.
 *
 * AuthService comes through a Provider because it is built on the OkHttpClient this authenticator
 * belongs to.
 */
class TokenAuthenticator @Inject constructor(
    private val sharedStorageUtils: SharedStorageUtils,
    private val authService: Provider<AuthService>
) : Authenticator {

    /**
     * One lock for all calls, so only one refresh runs at a time.
     */
    private val lock = Any()

    override fun authenticate(route: Route?, response: Response): Request? {
        val request = response.request
        // Only signed requests are retried; a 401 to an unsigned call, such as sign-in, reaches
        // the caller.
        val sentAuthorization = request.header(AuthenticationInterceptor.AUTHORIZATION) ?: return null
        // A request that was already retried once is not retried again.
        if (response.priorResponse != null) return null

        // Suppose three calls fail at once. The first to take the lock refreshes, and the other
        // two find the new token here instead of spending the refresh token again.
        synchronized(lock) {
            // Another call may have refreshed the token while this one waited for the lock.
            val currentToken = sharedStorageUtils.accessToken
            // A stored token that differs from the one sent means a refresh already happened, so
            // the request is retried with it without another grant.
            if (!currentToken.isNullOrEmpty() && AuthenticationInterceptor.bearer(currentToken) != sentAuthorization) {
                return withToken(request, currentToken)
            }
            val refreshToken = sharedStorageUtils.refreshToken
            // Signed out, or never given a refresh token: there is nothing to refresh with.
            if (refreshToken.isNullOrEmpty()) return null

            val refreshed = try {
                // Runs on the failing call's thread, which waits for the grant. The Provider is
                // only resolved here, after the client exists.
                authService.get().refreshGrant(refreshToken).execute()
            } catch (e: IOException) {
                Logger.reportWarning(TAG, "Token refresh failed", e)
                return null
            }
            val tokens = refreshed.body()
            val accessToken = tokens?.accessToken
            if (!refreshed.isSuccessful || accessToken.isNullOrEmpty()) {
                // The error body is closed so that its connection is released.
                refreshed.errorBody()?.close()
                Logger.reportWarning(TAG, "Token refresh refused with HTTP ${refreshed.code()}")
                // A 400 or 401 from the grant means the refresh token itself is refused, so the
                // session ends. Other statuses, such as 503, keep it for a later try.
                if (refreshed.code() in 400..401) sharedStorageUtils.clearSession()
                return null
            }
            // Stored before the retry, so calls started from now on carry the new token.
            sharedStorageUtils.storeAccessToken(accessToken, tokens.expiresIn ?: DEFAULT_EXPIRES_IN_SECONDS)
            // A server may keep the refresh token unchanged; then the old one stays stored.
            tokens.refreshToken?.takeIf { it.isNotEmpty() }?.let(sharedStorageUtils::storeRefreshToken)
            return withToken(request, accessToken)
        }
    }

    private fun withToken(request: Request, accessToken: String): Request =
        request.newBuilder().header(AuthenticationInterceptor.AUTHORIZATION, AuthenticationInterceptor.bearer(accessToken)).build()

    companion object {
        private const val TAG = "TokenAuthenticator"

        /** The lifetime assumed when the server sends none. */
        const val DEFAULT_EXPIRES_IN_SECONDS = 3600
    }
}
