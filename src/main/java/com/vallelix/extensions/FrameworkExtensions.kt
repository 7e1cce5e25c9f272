package com.vallelix.extensions

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.annotation.StringRes
import androidx.core.view.WindowCompat
import com.google.android.material.snackbar.Snackbar

/** Lets the activity draw behind a transparent status bar. */
fun Activity.makeStatusBarTransparent() {
    // Content now draws under the system bars and must apply their insets itself.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    // Suppresses the deprecation of statusBarColor only for the next line.
    @Suppress("DEPRECATION")
    window.statusBarColor = Color.TRANSPARENT
    // Adds to the current flags, so flags already set stay on.
    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
}

/**
 * A snackbar over the activity's content with the text [text], not shown yet (call `show()`).
 * [duration] is a `Snackbar.LENGTH_*` value or a time in milliseconds.
 */
fun Activity.makeSnackbar(@StringRes text: Int, duration: Int): Snackbar =
    Snackbar.make(snackbarParent(), text, duration)

/** As above, with a text given as is. */
fun Activity.makeSnackbar(text: String, duration: Int): Snackbar =
    Snackbar.make(snackbarParent(), text, duration)

/**
 * Falls back to the decor view when the content frame is not found.
 */
private fun Activity.snackbarParent(): View = findViewById(android.R.id.content) ?: window.decorView
