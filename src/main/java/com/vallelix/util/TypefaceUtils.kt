package com.vallelix.util

import android.content.Context
import android.graphics.Typeface

/** The icon font: its glyphs draw group and network icons. */
object TypefaceUtils {
    private var awesome: Typeface? = null

    /** Font Awesome from the app's assets; the default font when the asset is missing. */
    @JvmStatic
    fun getTypefaceAwesome(context: Context): Typeface =
        awesome ?: (runCatching { Typeface.createFromAsset(context.assets, "fontawesome-webfont.ttf") }.getOrNull() ?: Typeface.DEFAULT)
            .also { awesome = it }
}
