/*
 * Keeps one dot view for each page of an attached ViewPager2 and marks the current page's dot as
 * selected. The page-change callback, attach and setIndicatorColor all lead to update. update
 * grows or shrinks the row to the adapter's item count, then colours every dot from one
 * ColorStateList, so its selected state colours the current dot.
 */
package com.vallelix.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import com.vallelix.util.dpToPx

/** A dot per page of a [ViewPager2], the current one selected (coloured by [setIndicatorColor]'s selected state). */
class PageIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Null until attach; update does nothing before then.
     */
    private var pager: ViewPager2? = null
    /**
     * Opaque black for every state, so selected and unselected dots look alike until
     * setIndicatorColor is called.
     */
    private var colors: ColorStateList = ColorStateList.valueOf(0xFF000000.toInt())
    private val callback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) = update()
    }

    init {
        gravity = android.view.Gravity.CENTER
    }

    /** Follows [pager]'s pages; attaching again counts its pages anew. */
    fun attach(pager: ViewPager2) {
        // The identity check keeps the callback registered only once; a different pager takes the
        // callback from the old one.
        if (this.pager !== pager) {
            this.pager?.unregisterOnPageChangeCallback(callback)
            pager.registerOnPageChangeCallback(callback)
            this.pager = pager
        }
        update()
    }

    fun setIndicatorColor(colors: ColorStateList) {
        this.colors = colors
        update()
    }

    private fun update() {
        val pager = pager ?: return
        // With no adapter the count is 0 and all dots are removed; adapter changes reach the dots
        // only at the next page selection, attach or colour change.
        val count = pager.adapter?.itemCount ?: 0
        while (childCount < count) {
            addView(View(context).apply {
                // An 8 dp dot with 4 dp margins on each side, so each dot takes 16 dp of width; 5
                // pages take 80 dp.
                val size = 8.dpToPx(context)
                layoutParams = LayoutParams(size, size).apply { setMargins(size / 2, 0, size / 2, 0) }
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
            })
        }
        while (childCount > count) removeViewAt(childCount - 1)
        for (i in 0 until count) {
            val dot = getChildAt(i)
            dot.isSelected = i == pager.currentItem
            (dot.background as GradientDrawable).setColor(colors)
            dot.refreshDrawableState()
        }
    }
}
