package com.vallelix.util.helper

import com.google.android.material.appbar.AppBarLayout

/** Tells when an app bar turns from expanded to collapsed or back (not each pixel it moves). */
abstract class AppBarExpandedChangedListener : AppBarLayout.OnOffsetChangedListener {
    /**
     * Null before the first offset arrives, so the first offset is always reported, whether
     * expanded or collapsed.
     */
    private var expanded: Boolean? = null

    abstract fun onExpandedChanged(expanded: Boolean)

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Only an offset of exactly 0 counts as expanded; any scroll at all counts as collapsed.
        val nowExpanded = verticalOffset == 0
        if (nowExpanded != expanded) {
            expanded = nowExpanded
            onExpandedChanged(nowExpanded)
        }
    }
}
