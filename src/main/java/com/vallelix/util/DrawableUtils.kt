package com.vallelix.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt
import kotlin.math.roundToInt

object DrawableUtils {
    /** A circle filled with [fillColor] and a white border [borderWidth] dp wide (e.g. behind an avatar). */
    fun generateBorderedCircleDrawable(context: Context, @ColorInt fillColor: Int = Color.LTGRAY, borderWidth: Float): Drawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fillColor)
            // dp to whole pixels, e.g. 1.5 dp at density 2.0 gives a 3 px border.
            setStroke((borderWidth * context.resources.displayMetrics.density).roundToInt(), Color.WHITE)
        }
}
