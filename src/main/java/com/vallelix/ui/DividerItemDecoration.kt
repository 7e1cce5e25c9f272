package com.vallelix.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A line under each row of a list, drawn from the start of the row's view [anchorViewId] (rows without it get
 * no line), so the line lines up with the row's text. [divider] is the theme's list divider.
 */
class DividerItemDecoration(context: Context, @IdRes private val anchorViewId: Int) : RecyclerView.ItemDecoration() {

    /**
     * mutate() keeps this drawable's state from being shared with other copies of the theme
     * drawable; recycle() releases the typed array.
     */
    var divider: Drawable? = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).run {
        getDrawable(0)?.mutate().also { recycle() }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        for (i in 0 until parent.childCount) {
            val row = parent.getChildAt(i)
            val anchor = row.findViewById<android.view.View>(anchorViewId) ?: continue
            // Adding translationY keeps the line under a row while the row animates.
            val bottom = row.bottom + row.translationY.toInt()
            // The height is at least 1 px, so a divider with no intrinsic height (-1) still draws.
            divider.setBounds(row.left + anchor.left, bottom, parent.width - parent.paddingRight, bottom + divider.intrinsicHeight.coerceAtLeast(1))
            divider.draw(canvas)
        }
    }
}
