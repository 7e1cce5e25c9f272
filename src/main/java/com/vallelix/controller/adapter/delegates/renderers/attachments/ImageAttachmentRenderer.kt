/*
 * Binds an image attachment to one ImageView and picks one of two loading paths on every render.
 * In low data mode it caps the view's shape for very tall or very wide images. It then loads the
 * small or big preview URL through Glide, with a placeholder and a fallback URL. Otherwise it sets
 * the height to wrap content and passes the whole item to TimelineOptimizedImageLoader. Taps
 * report whichever item render stored last.
 */
package com.vallelix.controller.adapter.delegates.renderers.attachments

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.delegates.renderers.Renderer
import com.vallelix.extensions.fallback
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.util.TimelineOptimizedImageLoader
import nl.vallelix.spar.R

class ImageAttachmentRenderer(
    private val layout: View,
    private val messageEmbedImageView: ImageView,
    private val shouldDisplaySmallImage: Boolean,
    private val attachmentClickListener: (AttachmentUiModel) -> Unit,
    val timelineOptimizedImageLoader: TimelineOptimizedImageLoader,
    val isLowDataModeEnabled: Boolean
) : Renderer<AttachmentUiModel.Image> {

    lateinit var item: AttachmentUiModel.Image

    init {
        layout.setOnClickListener {
            attachmentClickListener(item)
        }
    }

    override fun render(item: AttachmentUiModel.Image) {
        this.item = item

        if (isLowDataModeEnabled) {
            val params = messageEmbedImageView.layoutParams as ConstraintLayout.LayoutParams
            // For ordinary shapes getSafeRatio returns null, which clears any earlier ratio, so
            // the height is switched to wrap content below.
            params.dimensionRatio = getSafeRatio(item.height, item.width)
            if (params.dimensionRatio == null) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            messageEmbedImageView.layoutParams = params

            // shouldDisplaySmallImage is fixed at construction, so a renderer always uses the same
            // preview size.
            val previewUrl = if (shouldDisplaySmallImage) {
                item.previewUrlSmall
            } else {
                item.previewUrlBig
            }

            GlideApp.with(layout)
                .load(previewUrl)
                .placeholder(R.drawable.image_placeholder)
                .fallback(layout.context, previewUrl, item.previewFallbackUrl)
                .into(messageEmbedImageView)
        } else {
            val params = messageEmbedImageView.layoutParams as ConstraintLayout.LayoutParams
            // On this path only the height is reset; dimensionRatio is left as the layout params
            // already hold it.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            messageEmbedImageView.layoutParams = params

            timelineOptimizedImageLoader.loadImage(item, messageEmbedImageView)
        }
    }

    /**
     * The ratio is height over width. For example, height 1200 and width 600 gives 2.0, which is
     * above 1.5, so the result is the portrait cap. Height 300 and width 1000 gives 0.3, the
     * landscape cap. Height 800 and width 1000 gives 0.8, so the result is null. Float division by
     * a zero width gives Infinity, which maps to portrait, or NaN for 0/0, which maps to null.
     */
    private fun getSafeRatio(height: Float, width: Float): String? {
        val aspectRatio = height / width

        return when {
            aspectRatio > 1.5 -> MAX_PORTRAIT_CONSTRAINT_RATIO
            aspectRatio < 0.5 -> MAX_LANDSCAPE_CONSTRAINT_RATIO
            else -> null
        }
    }

    companion object {
        /**
         * These are ConstraintLayout dimensionRatio strings, written as width:height. The leading
         * w makes width the side derived from the ratio.
         */
        private const val MAX_PORTRAIT_CONSTRAINT_RATIO = "w,2:3"
        private const val MAX_LANDSCAPE_CONSTRAINT_RATIO = "w,2:1"
    }
}
