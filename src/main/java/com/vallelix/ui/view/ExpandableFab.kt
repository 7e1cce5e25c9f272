/*
 * Ties the button's visibility to a FabState, so screens set a state instead of showing or hiding
 * the button themselves.
 */
package com.vallelix.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.core.view.isVisible
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** A screen's action button: hidden for [FabState.NONE], shown otherwise. */
class ExpandableFab @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FloatingActionButton(context, attrs) {

    /**
     * The initial NONE is assigned without running the setter, so the button keeps its layout
     * visibility until state is first set.
     */
    var state: FabState = FabState.NONE
        set(value) {
            field = value
            isVisible = value != FabState.NONE
        }
}
