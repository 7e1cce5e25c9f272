/*
 * Supplies a fixed app id string through an injectable class.
 */
package com.vallelix.util

import javax.inject.Inject

class BuildConfigWrapper @Inject constructor() {
    val whiteLabelAppId: String
        get() = "spar"
}
