package com.vallelix.util

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

/** True for the keyboard's Go/Done/Next action and for the Enter key being pressed. */
fun isKeyboardActionGoOrEnter(actionId: Int, event: KeyEvent?): Boolean =
    actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE ||
        actionId == EditorInfo.IME_ACTION_NEXT ||
        (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)

/** Focuses the view and opens the soft keyboard for it once the view is laid out. */
fun showSoftKeyboard(view: View) {
    view.requestFocus()
    // Posted, so the keyboard is asked for after the focus change and once the view is attached to
    // its window.
    view.post {
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT marks the request as not made directly by the user.
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}

/** Opens the soft keyboard for [view] after [delay] ms. */
fun showSoftKeyboard(view: View, delay: Long) {
    view.postDelayed({ showSoftKeyboard(view) }, delay)
}

/** Closes the soft keyboard of [activity] (opened for [view], else for whatever has the focus). */
fun hideSoftKeyboard(activity: Activity, view: View? = null) {
    // Falls back to the decor view, so there is a window token even when nothing has the focus.
    val target = view ?: activity.currentFocus ?: activity.window.decorView
    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Flags 0 hide the keyboard however it was opened.
    inputMethodManager.hideSoftInputFromWindow(target.windowToken, 0)
}

/** Closes the soft keyboard, and the focused view loses the focus. */
fun Activity.hideSoftKeyboard() {
    val view = currentFocus ?: window.decorView
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    // Unlike hideSoftKeyboard(activity, view), this also takes the focus away.
    window.currentFocus?.clearFocus()
}
