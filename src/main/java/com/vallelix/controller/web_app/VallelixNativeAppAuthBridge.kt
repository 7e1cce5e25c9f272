package com.vallelix.controller.web_app

import android.app.Activity
import android.net.Uri
import android.webkit.JavascriptInterface
import com.vallelix.VallelixApplication
import com.vallelix.module.data.model.error.LocalError
import nl.vallelix.spar.R

/**
 * What an integrated web app's page may ask the app (as `VallelixNativeAppAuth` in its scripts): the
 * signed-in user's access token, so the page can call the network's API as that user. Only pages of
 * the network's own host ([baseUrl]) get it; any other page's request is refused as a security error.
 */
class VallelixNativeAppAuthBridge(
    private val activity: Activity,
    private val baseUrl: String,
    private val errorListener: ErrorListener
) {
    @Volatile
    private var currentUrl: String? = null

    /**
     * Call this each time the WebView moves to a new page. Until it is called, currentUrl is null
     * and every token request is refused.
     */
    fun setCurrentUrl(url: String?) {
        currentUrl = url
    }

    /** The access token for a page of the network's host; null (and a security error) for any other page. */
    @JavascriptInterface
    fun getAccessToken(): String? {
        // The base URL is parsed again on each call, so the check always uses the host this bridge
        // was built with.
        val host = Uri.parse(baseUrl).host
        // Exact host match. An empty or unparsable baseUrl refuses every page, and so does a null
        // currentUrl, since an empty string has no host. A subdomain of the network's host does
        // not match.
        if (host.isNullOrEmpty() || Uri.parse(currentUrl.orEmpty()).host != host) {
            val error = LocalError(
                LocalError.Code.SECURITY,
                "Token refused to $currentUrl",
                null,
                activity.getString(R.string.WEB_APP_NOT_TRUSTED)
            )
            // The error comes from the JavaScript thread, so it is handed to the UI thread before
            // the listener runs.
            activity.runOnUiThread { errorListener.onError(error) }
            // The page gets null, not an exception, when it is refused.
            return null
        }
        // The token is read from storage on every call and not cached in this bridge.
        return (activity.application as VallelixApplication).appComponent.sharedStorageUtils().accessToken
    }

    /**
     * Always called on the UI thread (see getAccessToken).
     */
    interface ErrorListener {
        fun onError(exception: Exception)
    }
}
