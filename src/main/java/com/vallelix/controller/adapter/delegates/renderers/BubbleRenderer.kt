package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible

/** The note above a tile (e.g. when a poll ends); hidden when there is none. */
class BubbleRenderer(private val bubbleViews: View, private val textViews: TextView) : Renderer<String?> {
    override fun render(item: String?) {
        // Only null hides the bubble; an empty string leaves an empty bubble visible.
        bubbleViews.isVisible = item != null
        textViews.text = item
    }
}

/** The poll tile's name for the same renderer. */
typealias BubbleTextRenderer = BubbleRenderer
