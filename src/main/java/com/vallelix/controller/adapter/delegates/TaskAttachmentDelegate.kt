/*
 * Renders one file attachment of a task as a list row, for an adapter that routes items to
 * delegates by view type. It claims every TaskFileAttachmentUiModel, inflates a row binding, and
 * bind shows an icon chosen from the attachment's MIME type together with its name. The two click
 * listeners are attached once per holder and read the attachment stored by the most recent bind,
 * so a recycled row always reports the item it currently shows.
 */
package com.vallelix.controller.adapter.delegates

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.extensions.getInflater
import com.vallelix.feature.tasks.data.TaskFileAttachmentUiModel
import com.vallelix.util.FileUtils
import nl.vallelix.vallelix.databinding.RowTaskAttachmentBinding

/**
 * My Tasks/Task Details Task File Attachment Row
 */
class TaskAttachmentDelegate(
    private val attachmentClickListener: (TaskFileAttachmentUiModel) -> Unit = { _ -> },
    private val attachmentOptionsClickListener: (TaskFileAttachmentUiModel) -> Unit = { _ -> }
) : AdapterDelegate<TaskFileAttachmentUiModel, TaskAttachmentDelegate.ViewHolder> {
    // The view type comes from the model class's hash code, so it must not collide with the view
    // type of any other delegate registered in the same adapter.
    override fun getViewType() = TaskFileAttachmentUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, viewType: Int) = item is TaskFileAttachmentUiModel

    override fun onCreateViewHolder(parent: ViewGroup) =
        ViewHolder(
            RowTaskAttachmentBinding.inflate(
                parent.context.getInflater(),
                parent,
                false
            )
        )

    override fun onBindViewHolder(item: TaskFileAttachmentUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    inner class ViewHolder(private val binding: RowTaskAttachmentBinding) :
        RecyclerView.ViewHolder(binding.root) {
        init {
            itemView.apply {
                binding.apply {
                    attachmentContainerLayout.setOnClickListener {
                        attachmentClickListener.invoke(attachment)
                    }
                    fileOptionsImageButton.setOnClickListener {
                        attachmentOptionsClickListener.invoke(attachment)
                    }
                }
            }
        }

        /**
         * Set by bind and read by the click listeners from init; a tap before the first bind would
         * throw UninitializedPropertyAccessException.
         */
        private lateinit var attachment: TaskFileAttachmentUiModel

        fun bind(attachment: TaskFileAttachmentUiModel) {
            this.attachment = attachment

            val icon = FileUtils.getIconForMimeType(attachment.mimeType)
            binding.fileTypeImageView.setImageResource(icon.smallIconResId)

            binding.fileNameTextView.text = attachment.name
        }
    }
}
