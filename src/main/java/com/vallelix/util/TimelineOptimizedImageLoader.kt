package com.vallelix.util

import android.content.Context
import android.widget.ImageView
import com.vallelix.api.GlideApp
import com.vallelix.extensions.fallback
import com.vallelix.ui.models.AttachmentUiModel
import nl.vallelix.spar.R

/**
 * Loads a message's image into a tile: the small preview for gallery slides (cropped to the page),
 * the big one for a single image, falling back to the other address when a preview isn't there.
 */
class TimelineOptimizedImageLoader private constructor(private val context: Context, private val isSlider: Boolean) {

    fun loadImage(image: AttachmentUiModel.Image, imageView: ImageView) {
        // Slider tiles use the small preview, single images the big one; with no preview the full
        // image URL is used.
        val url = (if (isSlider) image.previewUrlSmall else image.previewUrlBig) ?: image.url
        // Centre-crop only for slider pages; single images keep Glide's default scaling.
        val request = GlideApp.with(imageView)
            .load(url)
            .placeholder(R.drawable.image_placeholder)
            .fallback(context, url, image.previewFallbackUrl ?: image.url)
        (if (isSlider) request.centerCrop() else request).into(imageView)
    }

    companion object {
        @JvmStatic
        fun create(context: Context, isSlider: Boolean) = TimelineOptimizedImageLoader(context, isSlider)
    }
}
