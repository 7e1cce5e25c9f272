/*
 * Plain-function wrappers over the Activity.makeSnackbar extensions, one for each kind of text;
 * the result isn't shown until show() is called.
 */
package com.vallelix.extensions

import android.app.Activity
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar

/** `makeSnackbar(activity, text, duration)`: the call form of [Activity.makeSnackbar]. */
fun makeSnackbar(activity: Activity, text: String, duration: Int): Snackbar = activity.makeSnackbar(text, duration)

/**
 * Same, but the text is a string resource id.
 */
fun makeSnackbar(activity: Activity, @StringRes text: Int, duration: Int): Snackbar = activity.makeSnackbar(text, duration)
