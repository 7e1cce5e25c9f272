/*
 * Login form for username and password. onCreate wires the views, prefills and locks the username
 * when a "USERNAME" extra is given, and can log in automatically with credentials taken from a
 * join-network app link. attemptLogin validates the fields locally, shows a spinner and calls
 * LoginUseCase. On success the stored navigator goes to NavigationUtils; on failure the error type
 * picks a toast, a password-field error or a timed lockout. During a lockout, setLoginEnabled,
 * showLoginDisabledDialog and onStop share the dialog and timer fields. The countdown re-enables
 * the form when it ends, and onStop cancels it and re-enables the form early.
 */
package com.vallelix.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.vallelix.VallelixApplication;
import com.vallelix.controller.externalnavigation.AppLink;
import com.vallelix.controller.externalnavigation.ExternalNavigator;
import com.vallelix.extensions.FrameworkExtensionsKt;
import com.vallelix.module.data.model.domain.UrlType;
import com.vallelix.module.data.model.error.ApiError;
import com.vallelix.module.data.model.error.AuthenticationError;
import com.vallelix.usecase.LoginUseCase;
import com.vallelix.usecase.ParseUrlForNavigationUseCase;
import com.vallelix.usecase.kvi.AnalyticsWrapper;
import com.vallelix.usecase.kvi.Event;
import com.vallelix.util.KeyboardUtilKt;
import com.vallelix.util.NavigationUtils;
import com.vallelix.util.SharedStorageUtils;
import com.vallelix.util.ValidationUtils;

import dagger.android.AndroidInjection;

import java.util.List;

import javax.inject.Inject;

import nl.vallelix.spar.R;

public class LoginActivity extends AppCompatActivity {

    @Inject
    SharedStorageUtils sharedStorageUtils;

    @Inject
    LoginUseCase loginUseCase;

    @Inject
    AnalyticsWrapper analyticsWrapper;

    private AutoCompleteTextView usernameView;
    private EditText passwordView;
    private TextInputLayout usernameInputLayout;
    private TextInputLayout passwordInputLayout;
    private View loginFormView;
    private View progressView;
    private Button loginButton;

    private AlertDialog dialog;
    private CountDownTimer timer;

    /**
     * Acts only on an AppLink that is a join-network link. If credentials can be extracted from
     * its URL, they fill the username and password fields and a login starts at once; if
     * extraction returns null, the form is left for manual entry. The navigation extra is removed
     * first, so the next screen does not receive this link again.
     */
    private void autoLoginIfJoinNetwork(Intent intent) {
        ExternalNavigator navigator = ExternalNavigator.Companion.getExternalNavigator(intent);
        if (!(navigator instanceof AppLink)) return;
        AppLink appLink = (AppLink) navigator;
        if (!appLink.isJoinNetworkLink()) return;

        String url = appLink.getUrl();
        UrlType.Join joinAction = ParseUrlForNavigationUseCase.Companion.extractActivateAccountCredentials(url);
        if (joinAction != null) {
            usernameView.setText(joinAction.component2());
            passwordView.setText(joinAction.component3());
            getIntent().removeExtra("NAVIGATION_DATA");
            // Passing true makes navigateUserToNextScreen finish this activity after a successful
            // login.
            attemptLogin(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        FrameworkExtensionsKt.makeStatusBarTransparent(this);
        setContentView(R.layout.activity_login);
        // Set up the login form.
        usernameInputLayout = findViewById(R.id.login_username_textinputlayout);
        usernameInputLayout.setErrorEnabled(true);
        usernameView = findViewById(R.id.login_username);

        passwordInputLayout = findViewById(R.id.login_password_textinputlayout);
        passwordInputLayout.setErrorEnabled(true);

        passwordView = findViewById(R.id.login_password);

        // The keyboard's Go or Enter action on the password field submits the form and consumes
        // the event; other actions fall through.
        passwordView.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (KeyboardUtilKt.isKeyboardActionGoOrEnter(id, keyEvent)) {
                attemptLogin(false);
                return true;
            }
            return false;
        });

        initUsernameView(getIntent().getStringExtra("USERNAME"));

        // Clearing both errors at start applies the neutral white tint to both field backgrounds.
        setUsernameError(null);
        setPasswordError(null);

        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(view -> attemptLogin(false));

        loginFormView = findViewById(R.id.login_form_scrall);
        progressView = findViewById(R.id.login_progress);
        findViewById(R.id.login_forgot_password_view).setOnClickListener(v -> openForgetPassword());

        // This must run last, because attemptLogin and showProgress use the views assigned above.
        autoLoginIfJoinNetwork(getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancelling the timer means its onFinish never runs, so the form is re-enabled here
        // instead. Otherwise a lockout interrupted by leaving the screen would leave the form
        // disabled.
        if (timer != null) {
            timer.cancel();
            setLoginEnabled(true);
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * A null or empty username gives a free field with autocomplete from stored usernames and the
     * keyboard shown. Any other value fills the field, disables it, greys its text and moves focus
     * to the password with the keyboard requested visible.
     */
    private void initUsernameView(String username) {
        if (TextUtils.isEmpty(username)) {
            List<String> autoCompleteValues = sharedStorageUtils.getUsernamesForLoginAutocomplete();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_dropdown_item_1line, autoCompleteValues);
            usernameView.setAdapter(adapter);
            KeyboardUtilKt.showSoftKeyboard(usernameView);
        } else {
            usernameView.setText(username);
            usernameView.setEnabled(false);
            usernameView.setTextColor(ContextCompat.getColor(this, R.color.loginTextViewColorHint));
            passwordView.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (invalid password, missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin(boolean afterJoinNetworkViaAppLink) {

        // Hide keyboard
        KeyboardUtilKt.hideSoftKeyboard(this);

        // The password is checked before the username, so when both fail the username's focus
        // wins. For example, both fields empty shows two "required" errors and focuses the
        // username field.
        String usernameStr = usernameView.getText().toString();
        String passwordStr = passwordView.getText().toString();

        // Trim username
        usernameStr = usernameStr.trim();
        // The trimmed value is written back so the field shows exactly what is submitted.
        usernameView.setText(usernameStr);

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(passwordStr)) {
            setPasswordError(getString(R.string.ERROR_FIELD_REQUIRED));
            focusView = passwordView;
            cancel = true;
        } else if (!ValidationUtils.INSTANCE.isValidPasswordInput(passwordStr)) {
            setPasswordError(getString(R.string.ERROR_SHORT_PASSWORD));
            focusView = passwordView;
            cancel = true;
        } else {
            setPasswordError(null);
        }

        // Check for a username.
        if (TextUtils.isEmpty(usernameStr)) {
            setUsernameError(getString(R.string.ERROR_FIELD_REQUIRED));
            focusView = usernameView;
            cancel = true;
        } else {
            setUsernameError(null);
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and perform the user login attempt.
            showProgress(true);
            performLogin(usernameStr, passwordStr, afterJoinNetworkViaAppLink);
        }
    }

    private void performLogin(String userName, String password, boolean afterJoinNetworkViaAppLink) {
        // Both callbacks hide the spinner first. On success the analytics event is logged after
        // navigation has started.
        loginUseCase.login(userName, password, new LoginUseCase.Listener() {
            @Override
            public void onSuccess() {
                showProgress(false);
                navigateUserToNextScreen(afterJoinNetworkViaAppLink);
                analyticsWrapper.logEvent(Event.Login.INSTANCE, true);
            }

            @Override
            public void onFailure(Throwable error) {
                showProgress(false);
                onLoginFailed(error);
            }
        });
    }

    /**
     * RATE_LIMITED shows a lockout only when the backoff is above zero; otherwise nothing is
     * shown. INVALID_GRANT with backoff 30 locks out for 30 seconds, and with backoff 0 shows the
     * credential error. Among ApiErrors only NO_CONNECTION shows a toast, and any other throwable
     * type is ignored.
     */
    private void onLoginFailed(Throwable error) {
        if (error instanceof AuthenticationError) {
            AuthenticationError authError = (AuthenticationError) error;
            int backoffTime = authError.getBackoffTime();
            switch (authError.getError()) {
                case UNKNOWN:
                    showGenericErrorMessage(R.string.ERROR_LOGGING_IN);
                    break;
                case RATE_LIMITED:
                    if (backoffTime > 0) {
                        showTooManyAttemptsError(backoffTime);
                    }
                    break;
                case INVALID_GRANT:
                    if (backoffTime > 0) {
                        showTooManyAttemptsError(backoffTime);
                    } else {
                        showCredentialError();
                    }
                    break;
                default:
                    // Nothing to do.
                    break;
            }

        } else if (error instanceof ApiError) {
            switch (((ApiError) error).getCode()) {
                case NO_CONNECTION:
                    showGenericErrorMessage(R.string.ERROR_NO_CONNECTION);
                    break;
                default:
                    // Nothing to do.
                    break;
            }
        }
    }

    private void showGenericErrorMessage(@StringRes int messageId) {
        Toast.makeText(VallelixApplication.getApplication(), getString(messageId), Toast.LENGTH_LONG).show();
    }

    private void showTooManyAttemptsError(int backoffSeconds) {
        // The form is disabled before the dialog, whose countdown re-enables it.
        setLoginEnabled(false);
        showLoginDisabledDialog(backoffSeconds);
    }

    private void showCredentialError() {
        // The credential message is shown on the password field, and the password is cleared and
        // refocused for a retry.
        setPasswordError(getString(R.string.LOGIN_VALIDATION_EMAIL));
        passwordView.setText("");
        passwordView.requestFocus();
    }

    private void navigateUserToNextScreen(boolean afterJoinNetworkViaAppLink) {
        // This activity calls finish() itself only when the login came from a join-network app
        // link.
        NavigationUtils.openSelectNetworkOrMainActivity(this, getIntent().getParcelableExtra("NAVIGATION_DATA"));
        if (afterJoinNetworkViaAppLink) {
            finish();
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public void showProgress(final boolean show) {
        // Visibility is set at once and again when each fade ends. This keeps the form and spinner
        // in opposite states even if a later call starts a new animation on the same view.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        loginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                LoginActivity.this.loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /*
     * disables and enables the login function of the view
     */
    public void setLoginEnabled(boolean enabled) {
        // Returns without effect until onCreate has assigned the login button.
        if (loginButton == null) {
            return;
        }
        usernameView.setEnabled(enabled);
        passwordView.setEnabled(enabled);

        if (enabled) {
            // Enabling restores the normal submit listener. While disabled, a tap calls
            // showLoginDisabledDialog(0), which returns at once because 0 is below 1, so taps do
            // nothing.
            loginButton.setOnClickListener(view -> attemptLogin(false));
            loginButton.setAlpha(1.0f);
        } else {
            loginButton.setAlpha(0.6f);
            loginButton.setOnClickListener(view -> showLoginDisabledDialog(0));
        }
    }

    public void showLoginDisabledDialog(final int time) {
        // No dialog or timer is created for a time below one second, or once the activity is
        // finishing.
        if (time < 1 || isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.LOGIN_DISABLED_DIALOG_TITLE));
        builder.setMessage(getString(R.string.LOGIN_DISABLED_MESSAGE, String.valueOf(time)));

        builder.setPositiveButton(R.string.FORGOR_PASSWORD_RESET_BUTTON, (dialogInterface, i) -> openForgetPassword());
        builder.setNegativeButton(getString(R.string.ALERTVIEW_BUTTON_OK), null);

        dialog = builder.create();
        dialog.show();

        // Any earlier countdown is cancelled, so only one timer ever drives the dialog.
        if (timer != null) {
            timer.cancel();
        }

        // For time 30 the timer runs 30000 ms and ticks every 1000 ms. Each tick shows the whole
        // seconds left by integer division, so 29500 ms shows 29. onFinish closes the dialog and
        // re-enables login.
        timer = new CountDownTimer(time * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                dialog.setMessage(getString(R.string.LOGIN_DISABLED_MESSAGE, String.valueOf(millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
                setLoginEnabled(true);
            }
        }.start();
    }

    /**
     * Clears both field errors and passes the current username text, which may be empty, to the
     * reset screen.
     */
    private void openForgetPassword() {
        setUsernameError(null);
        setPasswordError(null);
        Intent forgotPasswordIntent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
        forgotPasswordIntent.putExtra("USERNAME", usernameView.getText().toString());
        startActivity(forgotPasswordIntent);
    }

    private void setUsernameError(String error) {
        usernameInputLayout.setError(error);
        if (error == null) {
            // A white multiply filter leaves the background colours unchanged. The error tint uses
            // SRC_ATOP to paint the background in the error colour.
            usernameView.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            usernameView.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.error), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void setPasswordError(String error) {
        passwordInputLayout.setError(error);
        if (error == null) {
            // Same tint rule as setUsernameError, applied to the password field.
            passwordView.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            passwordView.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.error), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
