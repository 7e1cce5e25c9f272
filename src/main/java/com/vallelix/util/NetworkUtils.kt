package com.vallelix.util

import android.app.Activity
import android.content.Context
import android.view.View
import com.google.android.material.snackbar.Snackbar
import nl.vallelix.spar.R

/**
 * Connection helpers. Built once for the app by NetworkModule with the application context.
 */
class NetworkUtils(
    private val context: Context,
    private val buildConfigWrapper: BuildConfigWrapper
) {
    /**
     * Static, so screens can show it without the injected instance.
     */
    companion object {
        /**
         * Tells the user the server can't be reached, with a retry action. The snackbar stays until
         * the user retries or it is replaced, since the screen can't go on without the server.
         */
        @JvmStatic
        fun showNoConnectionSnackbar(activity: Activity, retryListener: View.OnClickListener) {
            // No content view yet means no snackbar; the call returns quietly.
            val root = activity.findViewById<View>(android.R.id.content) ?: return
            Snackbar.make(root, R.string.ERROR_NO_CONNECTION, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.RETRY_BUTTON_TITLE, retryListener)
                .show()
        }
    }
}
