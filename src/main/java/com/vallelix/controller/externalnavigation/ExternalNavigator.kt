package com.vallelix.controller.externalnavigation

import android.content.Intent
import android.os.Parcelable

/**
 * Where the app was asked to go from outside (a tapped push message or an app link). It travels
 * from screen to screen in the intent extra [NAVIGATION_DATA] until the main screen acts on it.
 */
interface ExternalNavigator : Parcelable {
    companion object {
        /**
         * The one key for writing and reading the navigator. Screens that pass it on must use this
         * constant, or the main screen gets null.
         */
        const val NAVIGATION_DATA = "NAVIGATION_DATA"

        /**
         * getParcelableExtra(String) is deprecated from API 33 but still works. The safe cast
         * gives null for a missing intent, a missing extra, or a Parcelable of another type under
         * the same key.
         */
        @Suppress("DEPRECATION")
        fun getExternalNavigator(intent: Intent?): ExternalNavigator? =
            intent?.getParcelableExtra(NAVIGATION_DATA) as? ExternalNavigator
    }
}
