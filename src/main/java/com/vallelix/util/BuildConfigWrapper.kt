package com.vallelix.util

class BuildConfigWrapper {
    /**
     * A fixed value regardless of build flavour.
     */
    val whiteLabelAppId: String
        get() = "spar"
}
