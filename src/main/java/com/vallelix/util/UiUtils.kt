package com.vallelix.util

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.MenuRes
import androidx.appcompat.widget.PopupMenu
import androidx.core.graphics.ColorUtils
import com.google.android.material.textfield.TextInputLayout
import kotlin.math.roundToInt

/** Small view helpers shared by Java and Kotlin screens. */
object UiUtils {

    /** Alpha (of 255) of tab labels that are not selected. */
    private const val UNSELECTED_TAB_ALPHA = 0xB3

    /**
     * Rounded to the nearest pixel: 8 dp at density 2.625 is 21 px.
     */
    @JvmStatic
    fun convertDpsToPixels(context: Context, dps: Float): Int = dpToPixels(context.resources, dps)

    /**
     * Int form for callers that hold Resources rather than a Context.
     */
    @JvmStatic
    fun convertDpsToPixels(resources: Resources, dps: Int): Int = dpToPixels(resources, dps.toFloat())

    /** The label colour of unselected tabs on a bar whose selected label is [selectedColor]. */
    @JvmStatic
    @ColorInt
    fun getTabTextSelectedColor(@ColorInt selectedColor: Int): Int =
        ColorUtils.setAlphaComponent(selectedColor, UNSELECTED_TAB_ALPHA)

    /** Makes a popup menu from [menuRes] that opens when [anchor] is tapped; returns it. */
    @JvmStatic
    fun createPopupMenu(
        context: Context,
        @MenuRes menuRes: Int,
        anchor: View,
        listener: PopupMenu.OnMenuItemClickListener
    ): PopupMenu {
        val popupMenu = PopupMenu(context, anchor)
        popupMenu.inflate(menuRes)
        popupMenu.setOnMenuItemClickListener(listener)
        // Replaces any click listener on the anchor; the popup shows on each tap.
        anchor.setOnClickListener { popupMenu.show() }
        return popupMenu
    }

    /** Gives the outline, the floating hint and the cursor line of [layout] the colour [color]. */
    @JvmStatic
    fun updateTextInputLayoutColors(layout: TextInputLayout, @ColorInt color: Int) {
        layout.boxStrokeColor = color
        layout.hintTextColor = ColorStateList.valueOf(color)
        // Alpha 0x66 is 102 of 255, or 40%. Nothing is tinted when the layout has no edit text.
        layout.editText?.highlightColor = ColorUtils.setAlphaComponent(color, 0x66)
    }

    private fun dpToPixels(resources: Resources, dps: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, resources.displayMetrics).roundToInt()
}

/** These density-independent pixels in pixels: `8.dpToPx(context)`. */
fun Int.dpToPx(context: Context): Int = UiUtils.convertDpsToPixels(context, toFloat())
