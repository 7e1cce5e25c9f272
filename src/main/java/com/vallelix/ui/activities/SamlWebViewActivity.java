/*
 * Finishes a SAML login in a WebView. onCreate POSTs the form from FORM_JSON to the IPD_URL
 * address, starting from cleared cache, history and cookies. The web client catches redirects to
 * the app's login scheme and reads the tokens from the URL fragment. It stores the tokens, tells
 * the push registrar, remembers the username and opens the next screen. Error redirects, SSL
 * errors and bad extras end in a toast and finish the activity, while other load errors are only
 * logged.
 */
package com.vallelix.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.vallelix.controller.externalnavigation.ExternalNavigator;
import com.vallelix.controller.push.PushRegistrar;
import com.vallelix.error.ErrorHandler;
import com.vallelix.module.data.model.error.ApiError;
import com.vallelix.module.data.model.error.AuthenticationError;
import com.vallelix.module.data.model.error.LocalError;
import com.vallelix.util.Logger;
import com.vallelix.util.NavigationUtils;
import com.vallelix.util.SharedStorageUtils;
import com.vallelix.util.UrlUtils;

import dagger.android.AndroidInjection;

import java.util.HashMap;

import javax.inject.Inject;

import nl.vallelix.spar.R;

public class SamlWebViewActivity extends Activity {

    private static final String TAG = SamlWebViewActivity.class.getName();

    @Inject PushRegistrar pushRegistrar;
    @Inject SharedStorageUtils sharedStorageUtils;

    private WebView webView;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_saml_web_view);

        Intent intent = getIntent();

        String ipdUrl;
        String postBody;

        email = intent.getStringExtra("USERNAME");
        ipdUrl = intent.getStringExtra("IPD_URL");
        // The form map from the intent is turned into the request body by UrlUtils.param.
        postBody = UrlUtils.param((HashMap<String, String>) intent.getSerializableExtra("FORM_JSON"));

        // Both the address and the body must be non-empty. Otherwise the web view is never set up
        // and handleError shows the login error and finishes.
        if (!TextUtils.isEmpty(ipdUrl) && !TextUtils.isEmpty(postBody)) {
            initWebView();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            webView.postUrl(ipdUrl, postBody.getBytes());

        } else {
            handleError(new AuthenticationError(AuthenticationError.Type.UNKNOWN, getResources().getString(R.string.ERROR_LOGGING_IN)));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history first, and reaches the activity only when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initWebView() {
        webView = findViewById(R.id.saml_webview);
        webView.setWebViewClient(new SamlWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Clearing cache, history, saved form data and all cookies makes each login start without
        // state from an earlier session. flush writes the cookie store to disk.
        webView.clearCache(true);
        webView.clearHistory();
        webSettings.setSaveFormData(false);

        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    private class SamlWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            String vallelixSchema = "vallelix://login/";

            // Any other URL returns false, so the WebView loads it itself.
            if (url.startsWith(vallelixSchema)) {
                Uri uri = Uri.parse(url);
                String fragment = uri.getFragment();
                String accessToken = UrlUtils.getFragmentParameter(fragment, "at");
                String refreshToken = UrlUtils.getFragmentParameter(fragment, "rt");

                // Both tokens must be present. If either is missing, the redirect is treated as an
                // error.
                if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {
                    String expires = UrlUtils.getFragmentParameter(fragment, "xi");
                    // 3600 applies when the expiry parameter is absent or empty. A non-numeric
                    // value makes parseInt throw NumberFormatException.
                    int expiresIn = 3600;

                    if (!TextUtils.isEmpty(expires)) {
                        expiresIn = Integer.parseInt(expires);
                    }

                    sharedStorageUtils.storeAccessToken(accessToken, expiresIn);
                    sharedStorageUtils.storeRefreshToken(refreshToken);
                    pushRegistrar.onLoggedIn();

                    // The username extra may be absent, and then no last username is stored.
                    if (email != null) {
                        sharedStorageUtils.storeLastUsername(email);
                    }

                    // May be null when the login screen had no navigation data, and it is passed
                    // on as is.
                    ExternalNavigator navigator = getIntent().getParcelableExtra("NAVIGATION_DATA");
                    NavigationUtils.openSelectNetworkOrMainActivity(SamlWebViewActivity.this, navigator);
                    // Returning true stops the WebView from trying to load the app-scheme URL.
                    return true;
                }
                String errorCodeString = UrlUtils.getFragmentParameter(fragment, "error_code");

                // A missing error_code becomes 0 before it reaches createError.
                int errorCode = 0;
                if (errorCodeString != null) {
                    errorCode = Integer.parseInt(errorCodeString);
                }

                // handleError finishes the activity, so the login ends here.
                handleError(createError(errorCode));
                return true;
            }

            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient handling cancels the load. A SECURITY LocalError is then
            // raised, so its certificate message is shown and the activity finishes.
            super.onReceivedSslError(view, handler, error);
            handleError(new LocalError(LocalError.Code.SECURITY, error.toString(), null, getString(R.string.ERROR_SSL_CERTIFICATE)));
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Resource load errors are only logged, and the page stays open.
            String errorLog = mapWebErrorResourceToString(error);
            Logger.reportWarning(TAG, errorLog);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            String errorLog = mapWebResourceResponseToString(errorResponse);
            Logger.reportWarning(TAG, errorLog);
        }
    }

    /**
     * Only a LocalError with SECURITY shows its own friendly message. Every other throwable shows
     * the general description. Every path logs a warning and finishes the activity.
     */
    private void handleError(Throwable t) {
        if (t instanceof LocalError) {
            LocalError localError = (LocalError) t;
            if (localError.getCode() == LocalError.Code.SECURITY) {
                showError(localError.getFriendlyMessage());
            } else {
                // non IPD error, do general error handling
                showError(getString(R.string.GENERAL_ERROR_DESCRIPTION));
            }
        } else {
            // normal error handling
            showError(getString(R.string.GENERAL_ERROR_DESCRIPTION));
        }

        Logger.reportWarning(TAG, "Exception in SAML Webvew", t);
        finish();
    }

    /**
     * The message is looked up from the number. findByCode returns null when no ApiError.Code
     * matches, and then a generic error carries the message. For example, a missing error_code
     * arrives as 0 and gives a typed error only if some code matches 0.
     */
    private ApiError createError(int errorCode) {
        String message = ErrorHandler.findMessageForErrorCode(this, errorCode);

        ApiError.Code code = ApiError.Code.findByCode(errorCode);

        if (code != null) {
            return new ApiError(code, null, message);
        }

        return ApiError.genericError(message);

    }

    private void showError(String message) {
        // The toast uses the application context, so it still shows after handleError finishes the
        // activity.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }


    /**
     * For example, a 404 with no reason phrase gives "onReceivedHttpError : status code : 404,
     * error reason : reason phrase is null or empty".
     */
    private String mapWebResourceResponseToString(WebResourceResponse response) {
        String errorLog = "onReceivedHttpError : ";
        if (response != null) {
            errorLog += "status code : " + response.getStatusCode();
            if (!TextUtils.isEmpty(response.getReasonPhrase())) {
                errorLog += ", error reason : " + response.getReasonPhrase();
            } else {
                errorLog += ", error reason : reason phrase is null or empty";
            }
        } else {
            errorLog += ", error response is null";
        }
        return errorLog;
    }

    /**
     * Produces "onReceivedError :error code: " then the code, then ", errorDescription: " then the
     * description. A null error gives "onReceivedError : error is null".
     */
    private String mapWebErrorResourceToString(WebResourceError error) {
        String errorLog = "onReceivedError :";
        if (error != null) {
            errorLog += "error code: " + error.getErrorCode() + ", ";
            errorLog += "errorDescription: " + error.getDescription();
        } else {
            errorLog += " error is null";
        }
        return errorLog;
    }
}
