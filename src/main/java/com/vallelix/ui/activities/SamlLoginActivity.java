/*
 * The first login step asks only for a username, suggesting usernames from storage. attemptLogin
 * checks the field, shows a spinner, and asks the auth repository for login info. The identity
 * provider in the reply selects the next screen: a SAML web view, a password login screen, or an
 * error. Any NAVIGATION_DATA extra received is passed on to the next screen. A no-connection error
 * offers a retry snackbar, and every other error shows a toast.
 */
package com.vallelix.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.vallelix.VallelixApplication;
import com.vallelix.extensions.FrameworkExtensionsKt;
import com.vallelix.module.data.model.api.response.LoginInfoResponse;
import com.vallelix.module.data.model.error.ApiError;
import com.vallelix.module.data.model.error.AuthenticationError;
import com.vallelix.storage.repository.auth.AuthRepository;
import com.vallelix.util.KeyboardUtilKt;
import com.vallelix.util.Logger;
import com.vallelix.util.NetworkUtils;
import com.vallelix.util.SharedStorageUtils;

import dagger.android.AndroidInjection;

import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;

import nl.vallelix.spar.R;

public class SamlLoginActivity extends Activity {
    private static final String TAG = SamlLoginActivity.class.getSimpleName();

    @Inject AuthRepository authRepository;
    @Inject SharedStorageUtils sharedStorageUtils;

    private TextInputLayout usernameInputLayout;
    private AutoCompleteTextView usernameTextView;
    private Button nextButton;

    private View loginFormView;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);

        FrameworkExtensionsKt.makeStatusBarTransparent(this);

        setContentView(R.layout.activity_saml_login);

        usernameInputLayout = findViewById(R.id.saml_login_username_textinputlayout);
        // Errors are enabled up front because setUsernameError sets or clears the error text on
        // this layout.
        usernameInputLayout.setErrorEnabled(true);

        usernameTextView = findViewById(R.id.saml_login_username);
        // The keyboard Go or Enter action submits the same way as the next button. Returning true
        // consumes the event.
        usernameTextView.setOnEditorActionListener((v, actionId, event) -> {
            if (KeyboardUtilKt.isKeyboardActionGoOrEnter(actionId, event)) {
                attemptLogin();
                return true;
            }
            return false;
        });
        addEmailsToAutoComplete(sharedStorageUtils.getUsernamesForLoginAutocomplete());
        KeyboardUtilKt.showSoftKeyboard(usernameTextView);
        // Starts with no error and the neutral white tint on the field background.
        setUsernameError(null);

        nextButton = findViewById(R.id.saml_next_button);
        nextButton.setOnClickListener(v -> attemptLogin());

        loginFormView = findViewById(R.id.saml_login_form_scrall);
        progressView = findViewById(R.id.saml_login_progress);
    }

    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, emailAddressCollection);
        usernameTextView.setAdapter(adapter);
    }

    public void attemptLogin() {
        // The keyboard is hidden first, so it is out of the way of both the error and the spinner.
        KeyboardUtilKt.hideSoftKeyboard(this);

        // Store values at the time of the login attempt.
        String username = usernameTextView.getText().toString();

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            // An empty field sends no request. It shows the required-field error and moves focus
            // back to the field.
            setUsernameError(getString(R.string.ERROR_FIELD_REQUIRED));
            usernameTextView.requestFocus();

        } else {
            setUsernameError(null);
            showProgress(true);
            getLoginInfo(username);
        }
    }

    /**
     * Swaps the form and the spinner. Each view gets its final visibility at once, fades its alpha
     * between 0 and 1, and has that visibility applied again when the fade ends.
     */
    public void showProgress(final boolean show) {
        // Fade between the login form and the progress spinner.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        loginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * With null, the error is cleared and the background is multiplied by white, which leaves its
     * colors unchanged. Otherwise the error color is painted over the background with SRC_ATOP.
     */
    private void setUsernameError(String message) {
        usernameInputLayout.setError(message);
        if (message == null) {
            usernameTextView.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            usernameTextView.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.error),
                    PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void getLoginInfo(String username) {
        // Both callbacks hide the spinner before going on, so the form comes back on success and
        // on failure.
        authRepository.loginInfoForUsername(username,
                loginInfoResponse -> {
                    showProgress(false);
                    onLoginInfo(username, loginInfoResponse);
                }, error -> {
                    showProgress(false);
                    handleError(error);
                });
    }

    private void onLoginInfo(String username, LoginInfoResponse loginInfoResponse) {
        switch (loginInfoResponse.getIdentityProvider()) {
            case SAML2:
                navigateToSamlWebViewActivity(username, loginInfoResponse);
                break;
            case DEFAULT:
                navigateToLoginActivity(username);
                break;
            case UNKNOWN:
                Logger.reportWarning(TAG, "Unknown identity provider");
                // An unknown provider goes through handleError. As an AuthenticationError, not an
                // ApiError, it ends in the login-failed toast.
                handleError(new AuthenticationError(AuthenticationError.Type.UNKNOWN, null));
                break;
        }
    }

    private void navigateToSamlWebViewActivity(String username, LoginInfoResponse loginInfoResponse) {
        Intent samlWebViewIntent = new Intent(SamlLoginActivity.this, SamlWebViewActivity.class);
        samlWebViewIntent.putExtra("USERNAME", username);
        // The keys USERNAME, IPD_URL and FORM_JSON must match those SamlWebViewActivity reads, and
        // that activity casts FORM_JSON back to a HashMap of strings.
        samlWebViewIntent.putExtra("IPD_URL", loginInfoResponse.getIdpUrl());
        samlWebViewIntent.putExtra("FORM_JSON", (Serializable) loginInfoResponse.getForm());
        Parcelable navigator = getIntent().getParcelableExtra("NAVIGATION_DATA");
        // The navigation data is forwarded only if this activity received it.
        if (navigator != null) samlWebViewIntent.putExtra("NAVIGATION_DATA", navigator);
        startActivity(samlWebViewIntent);
    }

    private void navigateToLoginActivity(String username) {
        Intent loginIntent = new Intent(SamlLoginActivity.this, LoginActivity.class);

        loginIntent.putExtra("USERNAME", username);
        Parcelable navigator = getIntent().getParcelableExtra("NAVIGATION_DATA");
        if (navigator != null) loginIntent.putExtra("NAVIGATION_DATA", navigator);
        startActivity(loginIntent);

    }

    public void handleError(Throwable throwable) {
        // Only an ApiError with NO_CONNECTION gets the retry snackbar. Every other error,
        // including other ApiError codes, gets the toast.
        if (throwable instanceof ApiError && ((ApiError) throwable).getCode() == ApiError.Code.NO_CONNECTION) {
            NetworkUtils.showNoConnectionSnackbar(this, v -> attemptLogin());
        } else {
            Toast.makeText(VallelixApplication.getApplication(), getString(R.string.ERROR_LOGGING_IN), Toast.LENGTH_LONG).show();
        }
    }
}
