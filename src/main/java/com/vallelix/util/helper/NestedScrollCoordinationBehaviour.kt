/*
 * Before each layout of the scrolling child, sets the bottom padding of its NestedScrollView to
 * the height of the parent that lies below the visible window frame, so content can scroll clear
 * of that covered area. It then hands layout to AppBarLayout's scrolling behaviour.
 */
package com.vallelix.util.helper

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.AppBarLayout
import nl.vallelix.spar.R

class NestedScrollCoordinationBehaviour(context: Context?, attrs: AttributeSet?) :
    AppBarLayout.ScrollingViewBehavior(context, attrs) {

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        val visibleFrame = Rect()
        parent.getWindowVisibleDisplayFrame(visibleFrame)
        // Height of the part of the parent hidden below the visible window frame
        val keyboardHeight = parent.measuredHeight - visibleFrame.bottom

        // The nestedScrollView id is tried first, then contentInclude.
        val nestedScrollView: View? =
            child.findViewById<NestedScrollView>(R.id.nestedScrollView)
                ?: child.findViewById<NestedScrollView>(R.id.contentInclude)

        if (nestedScrollView == null) {
            throw Exception("NestedScrollView can not be null")
        } else if (keyboardHeight != 0) {
            if (nestedScrollView.paddingBottom != keyboardHeight) {
                // This also sets left, top and right padding to 0, replacing any existing values.
                nestedScrollView.setPadding(0, 0, 0, keyboardHeight)
            }
        } else if (nestedScrollView.paddingBottom != 0) {
            // With no covered area, the padding is removed, but only if some bottom padding is
            // still set.
            nestedScrollView.setPadding(0, 0, 0, 0)
        }

        return super.onLayoutChild(parent, child, layoutDirection)
    }
}
