/*
 * Lets the user choose a new password. The strength bar is re-rated on every edit of the
 * new-password field. A tap on the button checks both fields locally, then sends the password
 * through the injected service on the lifecycle scope. On success the screen finishes, passing
 * back the eid it was started with. A server validation failure is shown on the new-password
 * field, and any other failure goes to ErrorHandler. Injection must happen before super.onCreate,
 * and the binding exists only once onCreate has run.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.VallelixServiceCo
import com.vallelix.error.ErrorHandler
import com.vallelix.module.data.model.api.request.SetPasswordRequest
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.ui.view.customView.PasswordStrengthView
import com.vallelix.util.ValidationUtils
import com.vallelix.util.hideSoftKeyboard
import dagger.android.AndroidInjection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivitySetPasswordBinding
import retrofit2.HttpException
import javax.inject.Inject

/**
 * Replaces the temporary password the user signed in with, before a network opens: the new
 * password twice, with its strength shown while typing. Success ends the screen with RESULT_OK and
 * the network's eid in [EXTRA_NETWORK_EID], so the network picker opens the network.
 */
class SetPasswordActivity : AppCompatActivity() {

    /**
     * Filled by AndroidInjection.inject in onCreate and used only in submit, to send the new
     * password.
     */
    @Inject
    lateinit var api: VallelixServiceCo

    /**
     * Turns a failure from the call into an app error, so submit can tell a server validation
     * failure from every other error.
     */
    @Inject
    lateinit var apiErrorMapper: ApiErrorMapper

    /**
     * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivitySetPasswordBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so both injected fields are set before anything
        // else in the activity runs.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        binding = ActivitySetPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.SET_PASSWORD_TITLE)
        // Re-rates the password on each edit of the new-password field; a null editable counts as
        // an empty password.
        binding.setPasswordNew.doAfterTextChanged { showStrength(it?.toString().orEmpty()) }
        binding.setPasswordButton.setOnClickListener { submit() }
        // Draws the empty state once at start, so the bar appears with its title hidden and the
        // hint shown before any typing.
        showStrength("")
    }

    private fun showStrength(password: String) {
        val strength = strengthOf(password)
        // Picks a label and colour. Too short and very weak both use the error colour, and weak
        // uses the accent colour. Anything else falls to strong, including empty, whose title is
        // then hidden below.
        val (title, color) = when (strength) {
            PasswordStrengthView.STRENGTH_TOO_SHORT -> R.string.PASSWORD_STRENGTH_TOO_SHORT to R.color.error
            PasswordStrengthView.STRENGTH_VERY_WEAK -> R.string.PASSWORD_STRENGTH_VERY_WEAK to R.color.error
            PasswordStrengthView.STRENGTH_WEAK -> R.string.PASSWORD_STRENGTH_WEAK to R.color.accent
            else -> R.string.PASSWORD_STRENGTH_STRONG to R.color.strength_strong
        }
        // The title is hidden only for an empty password, and the hint only once the password is
        // strong; the progress is the strength constant itself.
        binding.setPasswordStrength.render(
            title = getString(title),
            description = getString(R.string.PASSWORD_STRENGTH_HINT),
            progress = strength,
            color = ContextCompat.getColor(this, color),
            shouldShowPasswordStrengthTitle = strength != PasswordStrengthView.STRENGTH_EMPTY,
            shouldShowPasswordStrengthDescription = strength != PasswordStrengthView.STRENGTH_STRONG
        )
    }

    private fun submit() {
        hideSoftKeyboard()
        val password = binding.setPasswordNew.text.toString()
        val repeat = binding.setPasswordRepeat.text.toString()
        // Checks the new password first. An empty field gives the "required" text, and failing the
        // validation rule gives the short-password text; otherwise the error is cleared.
        binding.setPasswordNewTextinputlayout.error = when {
            password.isEmpty() -> getString(R.string.ERROR_FIELD_REQUIRED)
            !ValidationUtils.isValidPasswordInput(password) -> getString(R.string.ERROR_SHORT_PASSWORD)
            else -> null
        }
        // The mismatch error is set only when the new password itself passed, so at most one of
        // the two fields shows an error per tap.
        binding.setPasswordRepeatTextinputlayout.error =
            if (binding.setPasswordNewTextinputlayout.error == null && repeat != password) getString(R.string.ERROR_PASSWORDS_DIFFER) else null
        // Stops before any network call while either field shows an error.
        if (binding.setPasswordNewTextinputlayout.error != null || binding.setPasswordRepeatTextinputlayout.error != null) return

        // Disables the button while the call runs, so a second tap cannot start a second request.
        setProgress(true)
        lifecycleScope.launch {
            try {
                val response = api.setPassword(SetPasswordRequest(password))
                // A non-2xx response is turned into an HttpException, so it goes through the same
                // mapping as a failed call.
                if (!response.isSuccessful) throw HttpException(response)
                // The toast uses the application context because the activity finishes right after
                // showing it.
                Toast.makeText(applicationContext, R.string.SET_PASSWORD_DONE, Toast.LENGTH_LONG).show()
                // Passes back the eid this screen was started with; it is null if the start intent
                // carried none.
                setResult(RESULT_OK, Intent().putExtra(EXTRA_NETWORK_EID, intent.getStringExtra(EXTRA_NETWORK_EID)))
                finish()
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so leaving the screen ends the coroutine instead of
                // being shown as an error.
                throw e
            } catch (e: Exception) {
                // Re-enables the button so the user can try again.
                setProgress(false)
                val error = apiErrorMapper.map(e)
                // Server validation failures go on the new-password field, with the general text
                // when the server sent no message; every other error goes to the app-wide handler.
                if (error is ApiError && error.code == ApiError.Code.VALIDATION_FAILED) {
                    binding.setPasswordNewTextinputlayout.error = error.message ?: getString(R.string.GENERAL_ERROR_DESCRIPTION)
                } else {
                    ErrorHandler.handleError(this@SetPasswordActivity, error)
                }
            }
        }
    }

    private fun setProgress(show: Boolean) {
        binding.setPasswordProgress.isVisible = show
        binding.setPasswordButton.isEnabled = !show
    }

    companion object {
        /** The network to open once the password is set; also the result's extra. */
        const val EXTRA_NETWORK_EID = "NETWORK_EID"

        /**
         * Starts the screen for one network; the caller gets that same eid back in the result.
         */
        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String): Intent =
            Intent(context, SetPasswordActivity::class.java).putExtra(EXTRA_NETWORK_EID, networkEid)

        /**
         * Bar progress for a password: too short below the minimum length, then weaker the fewer kinds
         * of character (lower case, upper case, digits, others) it mixes.
         */
        private fun strengthOf(password: String): Int {
            // Empty is its own level so that showStrength can hide the title.
            if (password.isEmpty()) return PasswordStrengthView.STRENGTH_EMPTY
            if (!ValidationUtils.isValidPasswordInput(password)) return PasswordStrengthView.STRENGTH_TOO_SHORT
            // Counts how many of four kinds of character appear, from 0 to 4. For example, if
            // "Summer24!" passes the length check it has lower case, upper case, digits and
            // another character, so four kinds; "summer24" has two.
            val kinds = listOf(
                password.any { it.isLowerCase() },
                password.any { it.isUpperCase() },
                password.any { it.isDigit() },
                password.any { !it.isLetterOrDigit() }
            ).count { it }
            // Three or four kinds give strong. Zero kinds, which a password of only caseless
            // letters yields, also gives strong.
            return when (kinds) {
                1 -> PasswordStrengthView.STRENGTH_VERY_WEAK
                2 -> PasswordStrengthView.STRENGTH_WEAK
                else -> PasswordStrengthView.STRENGTH_STRONG
            }
        }
    }
}
