package com.vallelix.storage.repository.auth

import android.os.Handler
import android.os.Looper
import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.AuthService
import com.vallelix.module.data.model.api.response.LoginInfoResponse
import com.vallelix.module.data.model.error.ApiError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException
import java.util.function.Consumer
import javax.inject.Inject

/**
 * Sign-in information from the auth server. Results and errors are delivered on the main thread;
 * errors as ApiError (NO_CONNECTION when the server can't be reached).
 */
class AuthRepository @Inject constructor(
    private val authService: AuthService,
    private val apiErrorMapper: ApiErrorMapper
) {
    /**
     * Every result is reposted through this handler, so onSuccess and onError always run on the
     * main thread, whatever thread Retrofit calls back on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Asks which identity provider signs [username] in (SAML or password); without a username the
     * server answers for the app as a whole.
     */
    fun loginInfoForUsername(
        username: String?,
        onSuccess: Consumer<LoginInfoResponse>,
        onError: Consumer<Throwable>
    ) {
        // A blank or whitespace-only username is sent as null, so "  " asks the same as no
        // username at all.
        authService.loginInfo(username?.trim()?.ifEmpty { null }).enqueue(object : Callback<LoginInfoResponse> {
            override fun onResponse(call: Call<LoginInfoResponse>, response: Response<LoginInfoResponse>) {
                val loginInfo = response.body()
                when {
                    response.isSuccessful && loginInfo != null -> deliver { onSuccess.accept(loginInfo) }
                    // A 2xx answer with no body is an error; onSuccess never gets null.
                    response.isSuccessful -> deliver { onError.accept(ApiError.genericError("Empty login-info answer")) }
                    else -> {
                        // The error is mapped on the callback thread; only the delivery moves to
                        // the main thread.
                        val error = apiErrorMapper.fromResponse(response)
                        deliver { onError.accept(error) }
                    }
                }
            }

            override fun onFailure(call: Call<LoginInfoResponse>, t: Throwable) {
                // Any IOException, a timeout included, reads as NO_CONNECTION. Other throwables
                // reach onError unchanged.
                val error = if (t is IOException) ApiError(ApiError.Code.NO_CONNECTION, null, t.message, t) else t
                deliver { onError.accept(error) }
            }
        })
    }

    private fun deliver(block: () -> Unit) {
        mainHandler.post(block)
    }
}
