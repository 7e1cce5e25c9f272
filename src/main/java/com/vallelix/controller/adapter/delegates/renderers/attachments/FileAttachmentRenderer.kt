/*
 * Binds a file attachment to its row. render stores the item and fills the thumbnail, name and
 * size views. The click handlers set up at construction read that stored item to report taps on
 * the row or on the options button, so render must run before any tap, because item is lateinit.
 */
package com.vallelix.controller.adapter.delegates.renderers.attachments

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.delegates.renderers.Renderer
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.AttachmentUiModel

class FileAttachmentRenderer(
    private val layout: View,
    private val messageFileImageView: ImageView,
    private val messageFileNameTextView: TextView,
    private val messageFileSizeTextView: TextView,
    private val messageOptionsImageButton: ImageButton,
    private val attachmentClickListener: (AttachmentUiModel) -> Unit,
    private val attachmentOptionsClickListener: (AttachmentUiModel.File) -> Unit
) : Renderer<AttachmentUiModel.File> {
    /**
     * Replaced on each render; both click handlers read it when tapped.
     */
    lateinit var item: AttachmentUiModel.File

    init {
        layout.setOnClickListener {
            attachmentClickListener(item)
        }

        messageOptionsImageButton.setOnClickListener {
            attachmentOptionsClickListener(item)
        }
    }

    override fun render(item: AttachmentUiModel.File) {
        this.item = item

        GlideApp.with(layout)
            .load(item.thumbnailResId)
            .into(messageFileImageView)
        messageFileNameTextView.text = item.name
        messageFileSizeTextView.text = item.size
        // An empty size string hides the size view, so the view is shown only when there is text
        // to show.
        messageFileSizeTextView.setVisible(item.size.isNotEmpty())

        // The options button shows only when fileUrl is non-null and non-empty.
        messageOptionsImageButton.isVisible = !item.fileUrl.isNullOrEmpty()
    }
}
