/*
 * Builds one child view per attachment of a message and puts them all into messageEmbedLayout,
 * choosing a specialised renderer by attachment subtype. Each view is inflated against layout so
 * that it gets layout params, but it is not attached there; it is added to messageEmbedLayout by
 * hand. Two image loaders are created lazily and shared by every attachment that this instance
 * renders: one for single images and one for sliders. Every call to render clears the embed
 * container first, so the result always reflects only the latest item.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.vallelix.controller.adapter.delegates.renderers.attachments.FileAttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.attachments.ImageAttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.attachments.SliderAttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.attachments.VideoAttachmentRenderer
import com.vallelix.extensions.inflater
import com.vallelix.extensions.ViewUtils
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.AttachmentUiModel.File
import com.vallelix.ui.models.AttachmentUiModel.Image
import com.vallelix.ui.models.AttachmentUiModel.Slider
import com.vallelix.ui.models.AttachmentUiModel.Url
import com.vallelix.ui.models.AttachmentUiModel.Video
import com.vallelix.ui.models.HasAttachments
import com.vallelix.ui.view.infinitePager.BulletIndicator
import com.vallelix.ui.view.infinitePager.InfinitePager
import com.vallelix.util.TimelineOptimizedImageLoader

import nl.vallelix.spar.R

/**
 * The listeners default to no-ops, so a caller passes only the callbacks it handles. Every
 * listener is forwarded unchanged to the per-attachment renderers.
 */
class AttachmentRenderer(
    private val layout: ViewGroup,
    private val messageEmbedLayout: ViewGroup,
    private val shouldDisplaySmallImage: Boolean,
    private val attachmentClickListener: (AttachmentUiModel) -> Unit = {},
    private val sliderAttachmentClickListener: (AttachmentUiModel.Slider, Int) -> Unit = { _, _ -> },
    private val attachmentOptionsClickListener: (AttachmentUiModel.File) -> Unit = {},
    private val sliderSwipeListener: () -> Unit = {},
    private val isLowDataModeEnabled: Boolean,
) : Renderer<HasAttachments> {

    // The context is taken from layout and supplies the resources, the inflater and both image
    // loaders.
    private val context = layout.context

    // Because this is lazy, the loader is created only when the first image attachment is
    // rendered. It is then reused for each later image.
    private val timelineOptimizedLoaderForImage by lazy { TimelineOptimizedImageLoader.create(context, false) }
    // A separate instance, created with the flag set to true, is shared by all slider attachments.
    private val timelineOptimizedLoaderForSlider by lazy { TimelineOptimizedImageLoader.create(context, true) }

    override fun render(item: HasAttachments) {
        val marginVertical = context.resources.getDimensionPixelSize(R.dimen.margin_card_vertical)
        // For comments the horizontal margin is 0. Only file attachments use these margins.
        val isComment = item.type == MessageModel.Type.COMMENT
        val marginHorizontal = if (isComment) {
            0
        } else {
            context.resources.getDimensionPixelSize(R.dimen.margin_card_horizontal)
        }
        val inflater = context.inflater

        // Clearing the container first stops views from an earlier render of the same layout from
        // piling up below the new ones.
        messageEmbedLayout.removeAllViews()

        // Views are added in list order, and subtypes that no branch matches are skipped. A Url is
        // handed to a new EmbedUrlRenderer together with messageEmbedLayout, and this method adds
        // no view for it. A Video is paired with the message type so that its renderer receives
        // both.
        item.attachments.forEach { attachment ->
            when (attachment) {
                is Url -> EmbedUrlRenderer(layout, messageEmbedLayout, attachmentClickListener, false).render(attachment)
                is File -> messageEmbedLayout.addView(fileLayout(inflater, marginVertical, marginHorizontal, attachment))
                is Video -> messageEmbedLayout.addView(videoLayout(inflater, attachment to item.type))
                is Image -> messageEmbedLayout.addView(imageLayout(inflater, attachment))
                is Slider -> messageEmbedLayout.addView(sliderLayout(inflater, attachment))
                else -> {}
            }
        }

        // The container is hidden only for an empty list. If the list holds only skipped subtypes,
        // the container is still shown, but with no children.
        ViewUtils.setVisible(messageEmbedLayout, item.attachments.isNotEmpty())
    }

    // Inflating with attachToRoot false lets layout supply the LayoutParams without adding the
    // view to it. The caller then adds the returned view to messageEmbedLayout.
    private fun sliderLayout(inflater: LayoutInflater, slider: Slider) = inflater
        .inflate(R.layout.message_embed_image_slider_view, layout, false)
        .apply {
            // Both the pager and its indicator are looked up inside the freshly inflated slider
            // view. They are then passed, with the slider loader, to SliderAttachmentRenderer.
            val viewPager = findViewById<InfinitePager>(R.id.message_embed_slider_layout)
            val bulletIndicator = findViewById<BulletIndicator>(R.id.message_embed_slider_indicator)

            SliderAttachmentRenderer(
                viewPager,
                bulletIndicator,
                shouldDisplaySmallImage,
                sliderAttachmentClickListener,
                sliderSwipeListener,
                timelineOptimizedLoaderForSlider,
                isLowDataModeEnabled
            ).render(slider)
        }

    private fun imageLayout(inflater: LayoutInflater, image: Image) = inflater
        .inflate(R.layout.message_embed_image_view, layout, false)
        .apply {
            // The inflated view is passed as this renderer's layout, and the image view is looked
            // up inside it.
            ImageAttachmentRenderer(
                layout = this,
                messageEmbedImageView = findViewById(R.id.message_embed_image_view),
                shouldDisplaySmallImage = shouldDisplaySmallImage,
                attachmentClickListener = attachmentClickListener,
                timelineOptimizedImageLoader = timelineOptimizedLoaderForImage,
                isLowDataModeEnabled = isLowDataModeEnabled
            ).render(image)
        }

    private fun videoLayout(inflater: LayoutInflater, video: Pair<AttachmentUiModel.Video, MessageModel.Type>) = inflater
        .inflate(R.layout.message_embed_video_thumbnail_view, layout, false)
        .apply {
            // All the video sub-views come from the inflated thumbnail layout. The renderer
            // receives the attachment paired with the message type.
            VideoAttachmentRenderer(
                layout = this,
                messageEmbedVideoIcon = findViewById(R.id.message_embed_video_icon),
                messageEmbedImageView = findViewById(R.id.message_embed_video_thumbnail),
                videoProcessingViews = findViewById(R.id.videoProcessingViews),
                videoProcessingDescription = findViewById(R.id.videoProcessingDescription),
                numVideoViews = findViewById(R.id.numVideoViews),
                numVideoViewsTextView = findViewById(R.id.numVideoViewsTextView),
                attachmentClickListener = attachmentClickListener,
            ).render(video)
        }

    private fun fileLayout(
        inflater: LayoutInflater,
        marginVertical: Int,
        marginHorizontal: Int,
        file: File
    ) = inflater
        .inflate(R.layout.message_embed_file_view, layout, false)
        .apply {
            // The inflated params are replaced with LinearLayout params: full width, wrapped
            // height, a top margin and a left margin. For a comment, for example, the result is
            // topMargin = margin_card_vertical and leftMargin = 0.
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also {
                it.topMargin = marginVertical
                it.leftMargin = marginHorizontal
            }
            // The params are set before the caller's addView, so messageEmbedLayout keeps them.
            this.layoutParams = layoutParams

            FileAttachmentRenderer(
                layout = this,
                messageFileImageView = findViewById(R.id.message_file_image_view),
                messageFileNameTextView = findViewById(R.id.message_file_name_text_view),
                messageFileSizeTextView = findViewById(R.id.message_file_size_text_view),
                messageOptionsImageButton = findViewById(R.id.message_options_image_button),
                attachmentClickListener = attachmentClickListener,
                attachmentOptionsClickListener = attachmentOptionsClickListener
            ).render(file)
        }
}
