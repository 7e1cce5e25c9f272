/*
 * Writes errors, warnings, debug lines and breadcrumbs to the Android log at error, warning, debug
 * and info level. Instances log under a changeable tag; the static helpers take a tag per call.
 */
package com.vallelix.util

import android.util.Log
import javax.inject.Inject

/**
 * Logging and error reporting. Reports go to the device log; there is no crash-reporting service
 * in this build.
 */
class Logger @Inject constructor() {

    var tag: String = "Vallelix"

    @JvmOverloads
    fun report(message: String? = null, throwable: Throwable? = null) {
        // The text falls back from message to the throwable's own message, then to "error".
        Log.e(tag, message ?: throwable?.message ?: "error", throwable)
    }

    fun reportWithParams(tag: String, throwable: Throwable, strings: Array<String>) {
        // The strings are logged as one bracketed list, e.g. "[a, b]".
        Log.e(tag, strings.joinToString(prefix = "[", postfix = "]"), throwable)
    }

    companion object {
        @JvmStatic
        fun debug(tag: String, message: String) {
            Log.d(tag, message)
        }

        @JvmStatic
        @JvmOverloads
        fun reportWarning(tag: String? = null, message: String? = null, throwable: Throwable? = null) {
            Log.w(tag, message, throwable)
        }

        @JvmStatic
        fun logBreadcrumbs(tag: String, message: String) {
            Log.i(tag, message)
        }
    }
}
