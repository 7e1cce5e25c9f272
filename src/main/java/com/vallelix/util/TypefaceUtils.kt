package com.vallelix.util

import android.content.Context
import android.graphics.Typeface

/** Typefaces of the app. */
object TypefaceUtils {
    /**
     * The icon font that draws the `fa_*` glyphs. The font file is not shipped in this build, so
     * the plain bold face stands in for it (the glyphs show as placeholder boxes).
     */
    @JvmStatic
    fun getTypefaceAwesome(context: Context): Typeface = Typeface.DEFAULT_BOLD
}
