package com.vallelix.extensions

import android.content.res.ColorStateList
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import com.google.android.material.chip.Chip

/** VISIBLE when [visible], GONE otherwise. */
fun View.setVisible(visible: Boolean) = ViewUtils.setVisible(this, visible)

/** `setVisible(view, visible)`: the call form of [View.setVisible]. */
@JvmName("setViewVisible")
fun setVisible(view: View?, visible: Boolean) = ViewUtils.setVisible(view, visible)

/** VISIBLE (true) or GONE (false). */
var View.visible: Boolean
    /**
     * The JVM names avoid clashes with the setVisible functions, which compile to the same
     * signatures.
     */
    @JvmName("getVisibleProperty") get() = visibility == View.VISIBLE
    @JvmName("setVisibleProperty") set(value) = ViewUtils.setVisible(this, value)

/** Same as [visible]. */
var View.isVisible: Boolean
    /**
     * Renamed for the same reason as visible's accessors.
     */
    @JvmName("isVisibleProperty") get() = visibility == View.VISIBLE
    @JvmName("setIsVisibleProperty") set(value) = ViewUtils.setVisible(this, value)

/** Checks or unchecks without telling [listener], which stays attached afterwards. */
fun CompoundButton.setCheckedSilently(checked: Boolean, listener: CompoundButton.OnCheckedChangeListener?) =
    ViewUtils.setCheckedSilently(this, checked, listener)

/** See [ViewUtils.setCompoundDrawablesRelativeTint]. */
fun TextView.setCompoundDrawablesRelativeTint(
    @ColorInt checkedIcon: Int,
    @ColorInt uncheckedIcon: Int,
    stateListSize: Int = 2
) = ViewUtils.setCompoundDrawablesRelativeTint(this, checkedIcon, uncheckedIcon, stateListSize)

/** See [ViewUtils.setDrawableColorFilter]. */
fun CompoundButton.setDrawableColorFilter(@ColorInt color: Int) = ViewUtils.setDrawableColorFilter(this, color)

/** Replaces the text without [watcher] seeing it; the watcher stays attached afterwards. */
fun EditText.setTextSilently(text: CharSequence?, watcher: TextWatcher) {
    // The watcher is removed before setText and setSelection, so neither change reaches it.
    removeTextChangedListener(watcher)
    setText(text)
    // Moves the cursor to the end. Reads this.text because the argument may be null.
    setSelection(this.text?.length ?: 0)
    addTextChangedListener(watcher)
}

/** Background tinted with [color] at about 10% opacity (a light wash behind [color] text). */
fun View.tintBackgroundWithAlpha(@ColorInt color: Int) {
    // 26 of 255 alpha is about 10%.
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(ColorUtils.setAlphaComponent(color, 26)))
}

/** Label in [defaultColor], or [checkedColor] while checked. */
fun Chip.tintTextColor(@ColorInt defaultColor: Int, @ColorInt checkedColor: Int) {
    // The checked entry must come before the empty state set, which matches every state.
    setTextColor(checkedList(checkedColor, defaultColor))
}

/** Background in [defaultColor], or [checkedColor] while checked. */
fun Chip.tintBackgroundColor(@ColorInt defaultColor: Int, @ColorInt checkedColor: Int) {
    chipBackgroundColor = checkedList(checkedColor, defaultColor)
}

/**
 * Empty state set last: it matches anything, so it is the default.
 */
private fun checkedList(@ColorInt checked: Int, @ColorInt unchecked: Int) = ColorStateList(
    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
    intArrayOf(checked, unchecked)
)
