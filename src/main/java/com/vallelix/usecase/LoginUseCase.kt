package com.vallelix.usecase

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.interceptor.TokenAuthenticator
import com.vallelix.api.webservice.AuthService
import com.vallelix.controller.push.PushRegistrar
import com.vallelix.module.data.model.api.response.AuthErrorResponse
import com.vallelix.module.data.model.api.response.TokenResponse
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.util.SharedStorageUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException
import javax.inject.Inject

/**
 * Signs in with username and password (OAuth password grant). On success the tokens and the
 * username (for autocomplete) are stored and push is registered. A refused grant fails with an
 * AuthenticationError (INVALID_GRANT or RATE_LIMITED, with the server's backoff in seconds), an
 * unreachable server with ApiError NO_CONNECTION. The listener is called on the main thread.
 */
class LoginUseCase @Inject constructor(
    private val authService: AuthService,
    private val sharedStorageUtils: SharedStorageUtils,
    private val pushRegistrar: PushRegistrar,
    private val apiErrorMapper: ApiErrorMapper,
    private val gson: Gson
) {
    interface Listener {
        fun onSuccess()
        fun onFailure(error: Throwable)
    }

    /**
     * Listener calls are posted to the main looper, whatever thread Retrofit calls back on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun login(user: String, password: String, listener: Listener) {
        authService.passwordGrant(user, password).enqueue(object : Callback<TokenResponse> {
            override fun onResponse(call: Call<TokenResponse>, response: Response<TokenResponse>) {
                val accessToken = response.body()?.accessToken
                // A 2xx with a missing or empty access token is treated as a refusal.
                if (response.isSuccessful && !accessToken.isNullOrEmpty()) {
                    val tokens = response.body()!!
                    // A missing expiresIn falls back to DEFAULT_EXPIRES_IN_SECONDS.
                    sharedStorageUtils.storeAccessToken(accessToken, tokens.expiresIn ?: TokenAuthenticator.DEFAULT_EXPIRES_IN_SECONDS)
                    // Without a refresh token in the answer, storeRefreshToken isn't called.
                    tokens.refreshToken?.let(sharedStorageUtils::storeRefreshToken)
                    sharedStorageUtils.storeLastUsername(user)
                    // Tokens and username are stored before push registration and before the
                    // listener hears of success.
                    pushRegistrar.onLoggedIn()
                    mainHandler.post { listener.onSuccess() }
                } else {
                    val error = refusal(response)
                    mainHandler.post { listener.onFailure(error) }
                }
            }

            override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
                // Only an IOException becomes NO_CONNECTION; any other throwable is passed on as
                // it is.
                val error = if (t is IOException) ApiError(ApiError.Code.NO_CONNECTION, null, t.message, t) else t
                mainHandler.post { listener.onFailure(error) }
            }
        })
    }

    /** The OAuth error body ({"error", "backoff"}) when there is one, else the API's error. */
    private fun refusal(response: Response<TokenResponse>): Throwable {
        // Reached for a 2xx without an access token.
        if (response.isSuccessful) return ApiError.genericError("Sign-in answered without an access token")
        val body = try {
            // use closes the error body after one read. A failed read counts as no body.
            response.errorBody()?.use { it.string() }
        } catch (e: IOException) {
            null
        }
        val authError = try {
            body?.let { gson.fromJson(it, AuthErrorResponse::class.java) }
        } catch (e: JsonParseException) {
            null
        }
        // Only a non-null "error" field makes it an AuthenticationError; any other body goes to
        // apiErrorMapper.
        return if (authError?.error != null) {
            authError.toAuthenticationError()
        } else {
            apiErrorMapper.fromErrorBody(response.code(), response.message(), body)
        }
    }
}
