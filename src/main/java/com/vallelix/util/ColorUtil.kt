/*
 * Classifies an ARGB color as light or dark by its relative luminance, shifts its HSV value toward
 * light or dark, or adds per-channel offsets with clamping.
 */
package com.vallelix.util

import android.graphics.Color
import androidx.annotation.ColorInt
import kotlin.math.pow

object ColorUtil {

    @JvmStatic
    fun getColorBrightness(color: Int): ColorBrightness {

        val Rsrgb = Color.red(color).toDouble() / 255
        val Gsrgb = Color.green(color).toDouble() / 255
        val Bsrgb = Color.blue(color).toDouble() / 255

        // Linearizes each sRGB channel. For example, mid grey 128 gives 0.502, and
        // ((0.502+0.055)/1.055)^2.4 ≈ 0.216, so L ≈ 0.216 and the color counts as DARK.
        val R = if (Rsrgb <= 0.03928) Rsrgb / 12.92 else ((Rsrgb + 0.055) / 1.055).pow(2.4)
        val G = if (Gsrgb <= 0.03928) Gsrgb / 12.92 else ((Gsrgb + 0.055) / 1.055).pow(2.4)
        val B = if (Bsrgb <= 0.03928) Bsrgb / 12.92 else ((Bsrgb + 0.055) / 1.055).pow(2.4)

        val L = 0.2126 * R + 0.7152 * G + 0.0722 * B

        return if (L > 0.65) ColorBrightness.LIGHT else ColorBrightness.DARK
    }

    @JvmStatic
    fun alterColorBrightness(targetBrightness: ColorBrightness, color: Int): Int {
        val hslCurrent = FloatArray(3).also {
            Color.colorToHSV(color, it)
        }

        // Index 2 is the HSV value. LIGHT maps a value of 0.5 to 0.6 and DARK maps 0.5 to 0.4; any
        // other target returns the color unchanged.
        when (targetBrightness) {
            ColorBrightness.LIGHT -> hslCurrent[2] = (1f * 0.2f) + hslCurrent[2] * 0.8f
            ColorBrightness.DARK -> hslCurrent[2] = hslCurrent[2] * 0.8f
            else -> {}
        }

        return Color.HSVToColor(hslCurrent)
    }

    @JvmStatic
    fun brightenToolbarColor(color: Int): Int {
        // Skew colors by: 17,23,28
        return adjustColor(color, 17, 23, 28)
    }

    @JvmStatic
    fun adjustColor(@ColorInt color: Int, redSkew: Int, greenSkew: Int, blueSkew: Int): Int {
        // Alpha is kept and each channel is clamped, so red 250 with a skew of 17 yields 255.
        return Color.argb(
            Color.alpha(color),
            (Color.red(color) + redSkew).coerceIn(0, 255),
            (Color.green(color) + greenSkew).coerceIn(0, 255),
            (Color.blue(color) + blueSkew).coerceIn(0, 255)
        )
    }
}
