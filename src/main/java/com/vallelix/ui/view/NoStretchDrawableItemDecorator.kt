package com.vallelix.ui.view

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A divider between a list's rows drawn at the drawable's own size (not stretched across the row):
 * under each row but the last for a [RecyclerView.VERTICAL] list, right of it for a horizontal one.
 */
class NoStretchDrawableItemDecorator(private val drawable: Drawable, private val orientation: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The last row gets no space, so no divider trails the list.
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) return
        // The gap is exactly the drawable's size, so the divider drawn in onDraw fills it.
        if (orientation == RecyclerView.VERTICAL) outRect.bottom = drawable.intrinsicHeight else outRect.right = drawable.intrinsicWidth
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) == state.itemCount - 1) continue
            if (orientation == RecyclerView.VERTICAL) {
                // The divider starts at the row's left padding and keeps its intrinsic width
                // instead of spanning the row.
                val left = child.left + child.paddingLeft
                drawable.setBounds(left, child.bottom, left + drawable.intrinsicWidth, child.bottom + drawable.intrinsicHeight)
            } else {
                val top = child.top + child.paddingTop
                drawable.setBounds(child.right, top, child.right + drawable.intrinsicWidth, top + drawable.intrinsicHeight)
            }
            // One drawable is re-bounded and drawn for every row, beneath the rows themselves.
            drawable.draw(canvas)
        }
    }
}
