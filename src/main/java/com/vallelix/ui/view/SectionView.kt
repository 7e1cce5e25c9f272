package com.vallelix.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** A section of a settings screen: its entries' views, one under the other (the section's title stands above it). */
class SectionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        // LinearLayout defaults to horizontal, so this stacks the entries vertically.
        orientation = VERTICAL
    }
}
