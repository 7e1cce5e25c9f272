package com.vallelix.ui.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.tabs.TabLayout

/** The tabs of a profile screen; they fill the width when few, and scroll when many. */
class ScalableTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TabLayout(context, attrs) {
    init {
        // In auto mode the tabs are fixed when they fit the width and scroll when they do not.
        tabMode = MODE_AUTO
    }
}
