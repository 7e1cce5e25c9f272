/*
 * Binds a video attachment, paired with its message type, to a preview tile. render shows either
 * the play icon or the processing views, chooses the processing text from the message type, shows
 * a view count only when one exists, and loads the preview with placeholder and error drawables.
 * Taps report the video only while it is not processing.
 */
package com.vallelix.controller.adapter.delegates.renderers.attachments

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.delegates.renderers.Renderer
import com.vallelix.extensions.setVisible
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.ui.models.AttachmentUiModel
import kotlin.Pair
import nl.vallelix.spar.R

class VideoAttachmentRenderer(
    private val layout: View,
    private val messageEmbedVideoIcon: View,
    private val messageEmbedImageView: ImageView,
    private val videoProcessingViews: View,
    private val videoProcessingDescription: TextView,
    private val numVideoViews: View,
    private val numVideoViewsTextView: TextView,
    private val attachmentClickListener: (AttachmentUiModel) -> Unit
) : Renderer<Pair<AttachmentUiModel.Video, MessageModel.Type>> {
    /**
     * Holds only the video half of the rendered pair, which is all the click handler needs.
     */
    lateinit var item: AttachmentUiModel.Video

    init {
        layout.setOnClickListener {
            // Taps on a video that is still processing are ignored.
            if (!item.isProcessing) {
                attachmentClickListener(item)
            }
        }
    }

    override fun render(item: Pair<AttachmentUiModel.Video, MessageModel.Type>) {
        this.item = item.first

        messageEmbedVideoIcon.setVisible(!item.first.isProcessing)
        videoProcessingViews.setVisible(item.first.isProcessing)

        val descriptionRes = when (item.second) {
            // NEWS messages get their own processing text; every other type shares the success
            // text.
            MessageModel.Type.NEWS -> R.string.ALERT_NEWS_PROCESSING_VIDEO
            else -> R.string.POST_MESSAGE_VIDEO_SUCCESS
        }
        videoProcessingDescription.setText(descriptionRes)

        // A null viewsCount hides the count container, yet the text view is still assigned that
        // null value.
        numVideoViews.setVisible(item.first.viewsCount != null)
        numVideoViewsTextView.text = item.first.viewsCount

        GlideApp.with(layout)
            .load(item.first.previewUrl)
            .placeholder(R.drawable.image_placeholder)
            .error(R.drawable.broken_image)
            .into(messageEmbedImageView)
    }
}
