/*
 * Sends a password reset request for a username and reports the outcome. requestReset checks the
 * field, shows progress and enqueues the Retrofit call. Both callbacks reduce the outcome to a
 * Throwable, null on success, and pass it to onResult on the UI thread. onResult hides the
 * progress, then either shows a toast and closes, or hands the error to ErrorHandler.
 */
package com.vallelix.ui.activities

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.AuthService
import com.vallelix.error.ErrorHandler
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.util.hideSoftKeyboard
import dagger.android.AndroidInjection
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivityForgotPasswordBinding
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException
import javax.inject.Inject

/**
 * Asks the server to e-mail a password reset link; opened from the password form with the typed
 * username in the extra USERNAME.
 */
class ForgotPasswordActivity : AppCompatActivity() {

    @Inject
    lateinit var authService: AuthService

    @Inject
    lateinit var apiErrorMapper: ApiErrorMapper

    private lateinit var binding: ActivityForgotPasswordBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        binding = ActivityForgotPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.forgotPasswordUsername.setText(intent.getStringExtra("USERNAME"))
        binding.forgotPasswordButton.setOnClickListener { requestReset() }
    }

    private fun requestReset() {
        hideSoftKeyboard()
        val username = binding.forgotPasswordUsername.text.toString().trim()
        // A blank username, after trimming, is flagged on its field and no request is sent.
        if (username.isEmpty()) {
            binding.forgotPasswordUsernameTextinputlayout.error = getString(R.string.ERROR_FIELD_REQUIRED)
            return
        }
        binding.forgotPasswordUsernameTextinputlayout.error = null
        setProgress(true)
        authService.requestPasswordReset(username).enqueue(object : Callback<Unit> {
            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                // Any non-2xx response becomes an error through apiErrorMapper; a 2xx response
                // counts as success whatever its body.
                val error = if (response.isSuccessful) null else apiErrorMapper.fromResponse(response)
                // runOnUiThread makes sure the views are touched on the UI thread, whichever
                // thread runs the callback.
                runOnUiThread { onResult(error) }
            }

            override fun onFailure(call: Call<Unit>, t: Throwable) {
                // An IOException becomes an ApiError with code NO_CONNECTION that keeps the cause;
                // other throwables pass on unchanged.
                val error = if (t is IOException) ApiError(ApiError.Code.NO_CONNECTION, null, t.message, t) else t
                runOnUiThread { onResult(error) }
            }
        })
    }

    private fun onResult(error: Throwable?) {
        setProgress(false)
        if (error == null) {
            // The application context lets the toast outlive this activity, which finishes on the
            // next line.
            Toast.makeText(applicationContext, R.string.FORGOT_PASSWORD_SENT, Toast.LENGTH_LONG).show()
            finish()
        } else {
            ErrorHandler.handleError(this, error)
        }
    }

    private fun setProgress(show: Boolean) {
        binding.forgotPasswordProgress.isVisible = show
        // The button stays disabled while progress shows, so a second tap cannot send another
        // request.
        binding.forgotPasswordButton.isEnabled = !show
    }
}
