package com.vallelix.extensions

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.core.widget.TextViewCompat

/**
 * View helpers for Java and Kotlin callers (`ViewUtils.setVisible(view, true)`); Kotlin code may
 * use the extension forms in ViewExtensions.kt instead.
 */
object ViewUtils {

    /** VISIBLE when [visible], GONE otherwise; nothing for a missing view. */
    @JvmStatic
    fun setVisible(view: View?, visible: Boolean) {
        // A null view is ignored. GONE also frees the view's layout space, unlike INVISIBLE.
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Whether [view] is VISIBLE. */
    @JvmStatic
    fun getVisible(view: View): Boolean = view.visibility == View.VISIBLE

    /** Checks or unchecks [button] without telling [listener], which stays attached afterwards. */
    @JvmStatic
    fun setCheckedSilently(button: CompoundButton, checked: Boolean, listener: CompoundButton.OnCheckedChangeListener?) {
        // Cleared first so the programmatic change is not reported as a user action. A null
        // listener leaves the button without one.
        button.setOnCheckedChangeListener(null)
        button.isChecked = checked
        button.setOnCheckedChangeListener(listener)
    }

    /**
     * Colours of a switch: thumb [thumbChecked] / [thumbUnchecked], track [trackChecked] /
     * [trackUnchecked]. Other compound buttons get the thumb colours as button tint.
     */
    @JvmStatic
    fun setCompoundButtonTintList(
        button: CompoundButton,
        @ColorInt thumbChecked: Int,
        @ColorInt thumbUnchecked: Int,
        @ColorInt trackChecked: Int,
        @ColorInt trackUnchecked: Int
    ) {
        // Only a SwitchCompat uses the track colours; other buttons ignore them.
        val thumb = checkedStateList(thumbChecked, thumbUnchecked)
        if (button is SwitchCompat) {
            button.thumbTintList = thumb
            button.trackTintList = checkedStateList(trackChecked, trackUnchecked)
        } else {
            CompoundButtonCompat.setButtonTintList(button, thumb)
        }
    }

    /**
     * Tints the compound drawables of [view] (a radio button's icons): [checkedIcon] when checked,
     * [uncheckedIcon] otherwise. [stateListSize] 3 also gives pressed rows the checked colour.
     */
    @JvmStatic
    fun setCompoundDrawablesRelativeTint(
        view: TextView,
        @ColorInt checkedIcon: Int,
        @ColorInt uncheckedIcon: Int,
        stateListSize: Int
    ) {
        // The first matching state set wins, so checked comes first.
        val states = mutableListOf(intArrayOf(android.R.attr.state_checked))
        val colors = mutableListOf(checkedIcon)
        // Any size above 2 adds the pressed entry. E.g. size 3 gives checked, pressed, default; 2
        // or less gives checked, default.
        if (stateListSize > 2) {
            states += intArrayOf(android.R.attr.state_pressed)
            colors += checkedIcon
        }
        // The empty state set goes last, as the colour for every other state.
        states += intArrayOf()
        colors += uncheckedIcon
        TextViewCompat.setCompoundDrawableTintList(view, ColorStateList(states.toTypedArray(), colors.toIntArray()))
    }

    /** Puts [color] over the button drawable (the box) of [button]. */
    @JvmStatic
    fun setDrawableColorFilter(button: CompoundButton, @ColorInt color: Int) {
        // mutate() keeps the filter from reaching other buttons that share the same drawable.
        // SRC_IN keeps the shape and replaces its colour. A button without a drawable is left as
        // it is.
        CompoundButtonCompat.getButtonDrawable(button)?.mutate()?.colorFilter =
            PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Checked first, then the empty set as default, as in ViewExtensions.
     */
    private fun checkedStateList(@ColorInt checked: Int, @ColorInt unchecked: Int) = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(checked, unchecked)
    )
}
