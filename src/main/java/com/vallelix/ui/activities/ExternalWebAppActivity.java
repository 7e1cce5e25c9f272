/*
 * Hosts an external web app in an AdvancedWebView, reading the app id, name, URL and network id
 * from the launching Intent. onCreate runs dependency injection, builds a native auth bridge for
 * the network's base URL and exposes it to page JavaScript as VallelixNativeAppAuth before loading
 * the URL. Link navigations are routed through loadUrl, so the bridge is told of each page the app
 * moves to. Bridge failures return through onError as toasts plus a warning report, opening and
 * closing are logged as analytics events, and downloads are passed to FileUtils.
 */
package com.vallelix.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.vallelix.controller.web_app.VallelixNativeAppAuthBridge;
import com.vallelix.module.data.model.error.LocalError;
import com.vallelix.usecase.GetNetworkUseCase;
import com.vallelix.usecase.kvi.AnalyticsWrapper;
import com.vallelix.usecase.kvi.Event;
import com.vallelix.util.FileUtils;
import com.vallelix.util.KeyboardUtilKt;
import com.vallelix.util.Logger;
import com.vallelix.util.NetworkColorUtils;
import com.vallelix.util.NetworkColors;

import dagger.android.AndroidInjection;

import im.delight.android.webview.AdvancedWebView;

import java.util.HashMap;

import javax.inject.Inject;

import nl.vallelix.spar.R;

public class ExternalWebAppActivity extends AppCompatActivity implements AdvancedWebView.Listener, VallelixNativeAppAuthBridge.ErrorListener {

    public static final String TAG = "com.vallelix.ui.activities.ExternalWebAppActivity";

    @Inject
    AnalyticsWrapper analyticsWrapper;
    @Inject
    GetNetworkUseCase getNetworkUseCase;

    private VallelixNativeAppAuthBridge nativeAppAuthBridge;
    private AdvancedWebView webView;
    private String appId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Injection runs before super.onCreate so that getNetworkUseCase and analyticsWrapper are
        // already set when they are used further down.
        AndroidInjection.inject(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_web_app);

        final View swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The refresh gesture is turned off, so pulling down cannot reload the web app.
        swipeRefreshLayout.setEnabled(false);

        final Intent intent = getIntent();

        appId = intent.getStringExtra("APP_ID");
        final String appName = intent.getStringExtra("APP_NAME");
        final String appUrl = intent.getStringExtra("APP_URL");
        final String networkEid = intent.getStringExtra("NETWORK_EID");

        if (TextUtils.isEmpty(appUrl)) {
            Log.e(TAG, "Error: The external app URL is null.");
            finish();
        }
        initToolbar(appName);
        // The bridge has to exist before initWebView, because initWebView registers it as a
        // JavaScript interface; if this order were swapped, a null object would be exposed to the
        // page.
        nativeAppAuthBridge = new VallelixNativeAppAuthBridge(this, getNetworkUseCase.getNetwork(networkEid).getBaseUrl(), this);

        initWebView(appUrl);
    }

    /**
     * Loads the page and records the same URL on the bridge. Each field is null-checked, so a call
     * made before setup or after onDestroy does nothing for that part.
     */
    public void loadUrl(final String url) {
        if (this.webView != null) {
            this.webView.loadUrl(url);
        }

        if (nativeAppAuthBridge != null) {
            nativeAppAuthBridge.setCurrentUrl(url);
        }
    }

    private void initToolbar(final String appName) {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(appName);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The close icon is tinted with the network's toolbar foreground color so it matches the
        // recolored toolbar set below.
        int toolbarColor = NetworkColors.getInstance().getToolbarFgColor();
        Drawable homeAsUpIndicatorDrawable = ContextCompat.getDrawable(this, R.drawable.ic_clear_default);
        homeAsUpIndicatorDrawable.setColorFilter(new PorterDuffColorFilter(toolbarColor, PorterDuff.Mode.SRC_ATOP));
        actionBar.setHomeAsUpIndicator(homeAsUpIndicatorDrawable);

        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView(final String appUrl) {
        webView = (AdvancedWebView) findViewById(R.id.webView);
        webView.setListener(this, this);
        // Page scripts reach the bridge under the name VallelixNativeAppAuth; the web app must use
        // that exact name.
        webView.addJavascriptInterface(nativeAppAuthBridge, "VallelixNativeAppAuth");

        final WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);

        // Returning true after calling loadUrl keeps every link inside this WebView, and it also
        // sends each such URL through the bridge bookkeeping in loadUrl.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                loadUrl(url);
                return true;
            }
        });

        final CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are accepted for this WebView so embedded content from other origins
        // can keep its session.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        loadUrl(appUrl);
    }

    @Override
    public void onPause() {
        webView.onPause();
        // Flushing writes cookies held in memory to storage, so the web app's session survives if
        // the process is killed while paused.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the close event in onStop, so each visible period of the screen logs one
        // open and one close, both tagged with the same appId.
        trackApp("Open external app");
    }

    @Override
    protected void onStop() {
        trackApp("Close external app");
        super.onStop();
    }

    private void trackApp(String action) {
        // Double-brace initialization builds an anonymous HashMap subclass whose initializer adds
        // appId; appId is null when the Intent had no APP_ID extra.
        analyticsWrapper.logEvent(new Event.SimpleEvent(action, new HashMap<String, String>() {
            {
                put("appId", appId);
            }
        }), false);
    }

    @Override
    public void onDestroy() {
        // destroy releases the WebView's resources. The fields are then cleared so later loadUrl
        // calls skip both the WebView and the bridge.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        nativeAppAuthBridge = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are forwarded so the AdvancedWebView can handle replies to activities it started
        // on the page's behalf.
        webView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history; only when there is no earlier page does
        // the default key handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Hides the soft keyboard when the toolbar close button is pressed, then leaves the
            // rest of the handling to the superclass.
            KeyboardUtilKt.hideSoftKeyboard(ExternalWebAppActivity.this);
        }

        return super.onOptionsItemSelected(item);
    }

    // ------------------------------------------------------------------------
    // AdvancedWebView.Listener events
    // ------------------------------------------------------------------------

    @Override
    public void onPageStarted(final String url, final Bitmap favicon) {
        // Do nothing
    }

    /**
     * Page lifecycle callbacks from AdvancedWebView are required by the Listener interface but are
     * not used here.
     */
    @Override
    public void onPageFinished(final String url) {
        // Do nothing
    }

    /**
     * Load errors produce no message on this screen; only bridge errors are shown to the user.
     */
    @Override
    public void onPageError(final int errorCode, final String description, final String failingUrl) {
        // Do nothing
    }

    /**
     * Content-length, disposition and user agent are ignored; only the URL, suggested file name
     * and MIME type are passed on.
     */
    @Override
    public void onDownloadRequested(final String url, final String suggestedFilename, final String mimeType,
                                    final long contentLength, final String contentDisposition, final String userAgent) {
        FileUtils.downloadFile(ExternalWebAppActivity.this, url, suggestedFilename, mimeType);
    }

    /**
     * External page requests are ignored here; navigation inside the WebView is routed through
     * shouldOverrideUrlLoading instead.
     */
    @Override
    public void onExternalPageRequest(final String url) {
        // Do nothing
    }

    // ------------------------------------------------------------------------
    // VallelixNativeAppAuthBridge.ErrorListener events
    // ------------------------------------------------------------------------

    @Override
    public void onError(final Exception exception) {

        // Only a LocalError with code SECURITY shows its own friendly message; any other
        // LocalError code and every other exception type show the generic error string. In every
        // case a warning is reported afterwards.
        if (exception instanceof LocalError) {
            final LocalError localError = (LocalError) exception;
            if (localError.getCode() == LocalError.Code.SECURITY) {
                showSecurityError(localError.getFriendlyMessage());
            } else {
                showGenericError();
            }
        } else {
            showGenericError();
        }

        Logger.reportWarning(TAG, "An error is thrown from " + VallelixNativeAppAuthBridge.class.getName(), exception);
    }

    private void showSecurityError(final String message) {
        // The application context is used for both toasts, so they can still appear as the
        // activity finishes.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void showGenericError() {
        Toast.makeText(getApplicationContext(), getString(R.string.GENERAL_ERROR_DESCRIPTION), Toast.LENGTH_LONG).show();
    }
}
