package com.vallelix.util

/** Whether a colour reads as light or dark (see [ColorUtil.getColorBrightness]). */
enum class ColorBrightness {
    /**
     * Only two values, so a when over them needs no else branch.
     */
    LIGHT,
    DARK
}
