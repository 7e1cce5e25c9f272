package com.vallelix.controller.adapter.delegates.renderers.uploads

import android.view.View
import com.vallelix.controller.adapter.delegates.renderers.Renderer

/** Shows the placeholder tile while picked images are being shrunk. */
class ResizeImageLoadingRenderer(private val shimmerSkeletonLayout: View) : Renderer<Boolean> {
    override fun render(item: Boolean) {
        // GONE rather than INVISIBLE, so the placeholder takes no room in the layout while no
        // images are being shrunk.
        shimmerSkeletonLayout.visibility = if (item) View.VISIBLE else View.GONE
    }
}
