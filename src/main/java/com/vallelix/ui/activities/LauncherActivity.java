/*
 * Entry screen that decides where the app goes at launch. onCreate first notifies the
 * feature-toggle repository, then turns an incoming push payload or view link into a navigator
 * object. That object is stored back on this activity's own intent under "NAVIGATION_DATA", and
 * every later navigation step reads it from there and forwards it. A valid refresh token skips
 * this screen, and a join-network or confirm-email link opens the login screen. Otherwise the
 * launch buttons are shown. The login-info request methods share loginButton, disabling it while a
 * request runs and re-enabling it in both callbacks.
 */
package com.vallelix.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.vallelix.Environment;
import com.vallelix.EnvironmentBridge;
import com.vallelix.VallelixApplication;
import com.vallelix.controller.externalnavigation.AppLink;
import com.vallelix.controller.externalnavigation.ExternalNavigator;
import com.vallelix.controller.externalnavigation.PushMessage;
import com.vallelix.error.ErrorHandler;
import com.vallelix.extensions.ContextExtensionsKt;
import com.vallelix.extensions.FrameworkExtensionsKt;
import com.vallelix.module.data.model.api.response.LoginInfoResponse;
import com.vallelix.module.data.model.error.ApiError;
import com.vallelix.service.NavigationService;
import com.vallelix.storage.repository.auth.AuthRepository;
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo;
import com.vallelix.util.Logger;
import com.vallelix.util.NavigationUtils;
import com.vallelix.util.NetworkUtils;
import com.vallelix.util.SharedStorageUtils;

import dagger.android.AndroidInjection;

import java.io.Serializable;
import java.util.Map;

import javax.inject.Inject;

import nl.vallelix.spar.R;

public class LauncherActivity extends AppCompatActivity {
    public static final String TAG = LauncherActivity.class.getName();

    @Inject
    AuthRepository authRepository;

    @Inject
    Environment environment;

    @Inject
    FeatureToggleRepositoryCo featureToggleRepositoryCo;

    @Inject
    NavigationService navigationService;

    @Inject
    SharedStorageUtils sharedStorageUtils;

    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection happens before super.onCreate so the injected fields are set before anything
        // below uses them.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);

        // Feature toggles are notified before any navigation decision, including the early exit
        // for a logged-in user.
        onAppLaunched();
        // check Intent extras for notifications or app links
        parseIntentDataToPushMessageOrAppLink();

        // A logged-in user never sees this layout. The navigator just stored by
        // parseIntentDataToPushMessageOrAppLink is passed on, so a tapped notification or link
        // still reaches its target. The return keeps the views below from being inflated.
        if (sharedStorageUtils.isRefreshTokenValid()) {
          NavigationUtils.openSelectNetworkOrMainActivity(this, getIntent().getParcelableExtra("NAVIGATION_DATA"));
          finish();
          return;
        }
        // This branch has no return, so after finish() execution continues into the view setup
        // below.
        if (isJoinNetworkOrConfirmEmailAppLink(getIntent())) {
            navigateToLoginActivity();
            finish();
        }

        FrameworkExtensionsKt.makeStatusBarTransparent(this);
        setContentView(R.layout.activity_launcher);
        loginButton = findViewById(R.id.launcher_login_button);
        Button registerButton = findViewById(R.id.launcher_register_button);
        View regularLoginButton = findViewById(R.id.regular_login_button);

        loginButton.setOnClickListener(view -> NavigationUtils.openDefaultOrSamlLoginActivity(this));
        // The register link comes from a string resource. The button is made visible only when
        // that string is non-empty, so an empty value keeps the register option at its layout
        // default.
        final String registerAccountLink = getString(R.string.register_account_link);
        registerButton.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(registerAccountLink));
            // The URI is opened with ACTION_VIEW in a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextExtensionsKt.startActivityOrInform(this, intent);
        });
        if (!TextUtils.isEmpty(registerAccountLink)) {
            registerButton.setVisibility(View.VISIBLE);
        }
        // The regular login button is always hidden here, though it still gets a click listener.
        regularLoginButton.setVisibility(View.GONE);
        regularLoginButton.setOnClickListener(view -> navigateToLoginActivity());

        setEnvironmentInfo();
    }

    /**
     * A push payload takes priority. If the extras hold an "extra" key, its string is parsed as
     * JSON into a PushMessage. Only when that key is absent is an ACTION_VIEW intent with a URI
     * turned into an AppLink. Either result is put on this activity's intent under
     * "NAVIGATION_DATA". Any exception while parsing is reported as a warning, and launch
     * continues.
     */
    private void parseIntentDataToPushMessageOrAppLink() {
        final Bundle extras = getIntent().getExtras();
        String action = getIntent().getAction();
        Uri data = getIntent().getData();

        if (extras != null && extras.containsKey("extra")) {
            // need to parse push notification payload to ExternalNavigatior
            // and safe in intent for later
            try {
                PushMessage pushMessage = new Gson().fromJson(extras.getString("extra"), PushMessage.class);
                getIntent().putExtra("NAVIGATION_DATA", pushMessage);
                Logger.debug(TAG, "Tapped push message: " + pushMessage.toString());
            } catch (Exception e) {
                Logger.reportWarning(TAG, "Error reading payload of push notification", e);
            }
        } else if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // need to parse App Link into ExternalNavigatior
            // and safe in intent for later
            try {
                AppLink appLink = new AppLink(data.toString());
                getIntent().putExtra("NAVIGATION_DATA", appLink);
                Logger.debug(TAG, "App link navigation: " + appLink);
            } catch (Exception e) {
                Logger.reportWarning(TAG, "Error reading app link", e);
            }
        }
    }

    /**
     * Reads the navigator back from the intent. Returns true only for an AppLink that is a
     * join-network or confirm-email link, and false for push messages or no navigator.
     */
    private boolean isJoinNetworkOrConfirmEmailAppLink(Intent intent) {
        ExternalNavigator externalNavigator = ExternalNavigator.Companion.getExternalNavigator(intent);
        return (externalNavigator instanceof AppLink) && (
                ((AppLink) externalNavigator).isJoinNetworkLink() || ((AppLink) externalNavigator).isConfirmEmailLink()
        );
    }

    private void onAppLaunched() {
        featureToggleRepositoryCo.onAppLaunched();
    }

    /**
     * Takes a View so it fits a click-handler signature; the argument is not used.
     */
    public void launchEnvironmentChooser(View view) {
        EnvironmentBridge.launch(getSupportFragmentManager());
    }

    public void setEnvironmentInfo() {
        EnvironmentBridge.setEnvironmentInfo(this, environment);
    }

    private void getLoginInfoAndOpenScreen() {
        // The button stays disabled until one of the two callbacks re-enables it, which blocks
        // repeat requests. The request is made with a null username.
        loginButton.setEnabled(false);
        authRepository.loginInfoForUsername(null, this::openMatchingLoginScreen, this::showErrorOnLoginInfo);
    }

    private void openMatchingLoginScreen(LoginInfoResponse response) {
        Log.d(TAG, "Login-info API request succeeded.");
        loginButton.setEnabled(true);
        // UNKNOWN reports a warning and shows a toast, DEFAULT opens the password form, and SAML2
        // opens the web view with the provider URL and form. Any other value does nothing.
        switch (response.getIdentityProvider()) {
            case UNKNOWN:
                Logger.reportWarning(TAG, "Unknown identity provider");
                displayErrorMessage();
                break;
            case DEFAULT:
                navigateToLoginActivity();
                break;
            case SAML2:
                navigateToSamlWebViewActivity(response.getIdpUrl(), response.getForm());
                break;
            default:
                break;
        }
    }

    private void displayErrorMessage() {
        // The toast is built with the application context rather than this activity.
        Toast.makeText(VallelixApplication.getApplication(), getString(R.string.ERROR_LOGGING_IN), Toast.LENGTH_LONG).show();
    }

    private void showErrorOnLoginInfo(Throwable error) {
        Log.d(TAG, "Login-info API request failed.");
        loginButton.setEnabled(true);
        // A no-connection ApiError shows a snackbar whose action reruns getLoginInfoAndOpenScreen,
        // disabling the button again. All other errors go to ErrorHandler.
        if (error instanceof ApiError && ((ApiError) error).getCode().equals(ApiError.Code.NO_CONNECTION)) {
            // postpone handling no connection error to user interaction
            NetworkUtils.showNoConnectionSnackbar(this, v -> getLoginInfoAndOpenScreen());
        } else {
            ErrorHandler.handleError(this, error);
        }
    }

    private void navigateToSamlWebViewActivity(String idpUrl, Map<String, String> form) {
        Intent samlWebViewIntent = new Intent(this, SamlWebViewActivity.class);
        samlWebViewIntent.putExtra("IPD_URL", idpUrl);
        // The map is cast to Serializable for the extra. A map implementation that is not
        // Serializable would throw ClassCastException here.
        samlWebViewIntent.putExtra("FORM_JSON", (Serializable) form);
        Parcelable navigator = getIntent().getParcelableExtra("NAVIGATION_DATA");
        if (navigator != null) {
            samlWebViewIntent.putExtra("NAVIGATION_DATA", navigator);
        }
        startActivity(samlWebViewIntent);
    }

    private void navigateToLoginActivity() {
        final Intent intent = new Intent(LauncherActivity.this, LoginActivity.class);
        Parcelable navigator = getIntent().getParcelableExtra("NAVIGATION_DATA");
        if (navigator != null) {
            intent.putExtra("NAVIGATION_DATA", navigator);
        }
        // The login screen opens without a transition animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
}
