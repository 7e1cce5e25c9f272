package com.vallelix.ui.view

/**
 * What the host's floating action button shows for a destination: no button, or one button for a
 * single [FabAction]. Part of an ActivityConfiguration; Java reaches the objects as
 * `FabState.NONE.INSTANCE`.
 */
sealed class FabState {

    /** No floating action button. */
    object NONE : FabState() {
        override fun toString(): String = "NONE"
    }

    /** One button that starts [action]. */
    data class SINGLE(val action: FabAction) : FabState()
}
