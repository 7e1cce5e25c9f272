package com.vallelix.util.helper

import com.google.android.material.appbar.AppBarLayout

/** Reports when a collapsing app bar becomes fully expanded or leaves that state. */
abstract class AppBarExpandedChangedListener : AppBarLayout.OnOffsetChangedListener {

    private var expanded: Boolean? = null

    abstract fun onExpandedChanged(expanded: Boolean)

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val now = verticalOffset == 0
        if (now != expanded) {
            expanded = now
            onExpandedChanged(now)
        }
    }
}
