/*
 * Shows a slider attachment as a pager of image pages with a bullet indicator. render installs a
 * new SliderAdapter for the item, sets a 3 dp page margin, adds the swipe listener and links the
 * indicator to the pager. The adapter builds each page on demand. It inflates a layout and loads
 * the image using the same low data mode choice as single images. It then sets a tap handler that
 * reports the slider and the page position, and destroyItem takes the page out of the container
 * again.
 */
package com.vallelix.controller.adapter.delegates.renderers.attachments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.delegates.renderers.Renderer
import com.vallelix.extensions.fallback
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.view.infinitePager.BulletIndicator
import com.vallelix.ui.view.infinitePager.InfinitePager
import com.vallelix.util.TimelineOptimizedImageLoader
import com.vallelix.util.UiUtils
import nl.vallelix.spar.R

class SliderAttachmentRenderer(
    private val messageEmbedSliderLayout: InfinitePager,
    private val messageEmbedSliderIndicator: BulletIndicator,
    private val shouldDisplaySmallImage: Boolean,
    private val sliderAttachmentClickListener: (AttachmentUiModel.Slider, Int) -> Unit,
    private val sliderSwipeListener: () -> Unit,
    private val timelineOptimizedImageLoader: TimelineOptimizedImageLoader,
    private val isLowDataModeEnabled: Boolean
) : Renderer<AttachmentUiModel.Slider> {
    /**
     * Stored on each render; the adapter keeps its own reference to the item it was built with.
     */
    lateinit var item: AttachmentUiModel.Slider

    // Notifies the swipe listener when the user moves to another slide
    private val pageChangeListener by lazy {
        object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                sliderSwipeListener()
            }
        }
    }

    override fun render(item: AttachmentUiModel.Slider) {
        this.item = item

        // The indicator is hidden above 10 slides: 10 attachments keep it visible, while 11 hide
        // it.
        messageEmbedSliderIndicator.setVisible(item.attachments.size <= 10)

        messageEmbedSliderLayout.adapter = SliderAdapter(item)
        messageEmbedSliderLayout.setPageMargin(UiUtils.convertDpsToPixels(messageEmbedSliderLayout.context, 3f))
        messageEmbedSliderLayout.addOnPageChangeListener(pageChangeListener)

        messageEmbedSliderIndicator.setupWithViewPager(messageEmbedSliderLayout)
    }

    inner class SliderAdapter(private val item: AttachmentUiModel.Slider) : PagerAdapter() {
        override fun getCount(): Int {
            return item.attachments.size
        }

        /**
         * Each page takes 96% of the pager's width, so part of the neighbouring page shows beside
         * it.
         */
        override fun getPageWidth(position: Int): Float {
            return 0.96f
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // matches a page to its key.
            return view === any
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val sliderLayoutView = LayoutInflater.from(container.context)
                .inflate(R.layout.render_type_network_image, container, false)

            val imageView = sliderLayoutView.findViewById<ImageView>(R.id.daimajia_slider_image)

            // Every slider entry is cast to an Image attachment, so entries of any other type
            // throw ClassCastException on both loading paths.
            if (isLowDataModeEnabled) {
                val previewUrl = if (shouldDisplaySmallImage) {
                    (item.attachments[position] as AttachmentUiModel.Image).previewUrlSmall
                } else {
                    (item.attachments[position] as AttachmentUiModel.Image).previewUrlBig
                }

                GlideApp.with(sliderLayoutView)
                    .load(previewUrl)
                    .placeholder(R.drawable.image_placeholder)
                    .fallback(sliderLayoutView.context, previewUrl, (item.attachments[position] as AttachmentUiModel.Image).previewFallbackUrl)
                    .centerCrop()
                    .into(imageView)
            } else {
                timelineOptimizedImageLoader.loadImage(item.attachments[position] as AttachmentUiModel.Image, imageView)
            }

            // ViewPager does not add the returned object itself, so the page must be added to the
            // container here.
            container.addView(sliderLayoutView)

            //custom click listener on each slider item
            sliderLayoutView.setOnClickListener {
                // Each page captures its own position, so tapping the third page reports 2.
                sliderAttachmentClickListener(item, position)
            }

            return sliderLayoutView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removes the first child that is identical to obj; if no child matches, nothing is
            // removed.
            val count = container.childCount
            for (i in 0 until count) {
                val child = container.getChildAt(i)
                if (isViewFromObject(child, obj)) {
                    container.removeViewAt(i)
                    break
                }
            }
        }
    }
}
