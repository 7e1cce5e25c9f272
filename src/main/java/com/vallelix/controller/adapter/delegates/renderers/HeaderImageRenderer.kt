/*
 * Loads a header image with Glide, or shows the placeholder resource when there is no URL.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.vallelix.api.GlideApp
import nl.vallelix.spar.R

/** A header (cover) image: the placeholder while none is set or loading, the error image when it fails. */
class HeaderImageRenderer(
    private val rootView: View,
    private val imageView: ImageView,
    private val placeholderScaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP,
    @Suppress("unused") private val errorScaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_INSIDE,
    @DrawableRes private val placeholder: Int = R.drawable.news_inset_image_placeholder,
    @DrawableRes private val errorImage: Int = R.drawable.news_inset_image_placeholder,
) {
    fun render(url: String?) {
        if (url.isNullOrEmpty()) {
            // Cancels any pending load into this view, so an earlier request on a recycled view
            // cannot replace the placeholder.
            GlideApp.with(rootView).clear(imageView)
            imageView.scaleType = placeholderScaleType
            imageView.setImageResource(placeholder)
            return
        }
        // Set before the load so that the placeholder, the error image and the loaded image are
        // all center-cropped; placeholderScaleType applies only when there is no URL.
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        GlideApp.with(rootView).load(url).placeholder(placeholder).error(errorImage).into(imageView)
    }
}
