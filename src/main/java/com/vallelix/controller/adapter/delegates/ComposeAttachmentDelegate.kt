/*
 * Shows the attachments of a message being composed as RecyclerView rows. The delegate claims
 * every ComposeAttachmentUiModel, inflates the layout it was given and passes each item to its
 * ViewHolder. The holder sets its click listeners once when it is created. It keeps the last bound
 * item, so the remove button and the thumbnail always report the item the row shows now.
 * Thumbnails come from Glide on the preview URI, or for GIFs from a Giphy lookup whose URL Glide
 * then loads. The caller's customBinding runs last for any extra setup a layout needs.
 */
package com.vallelix.controller.adapter.delegates

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.giphy.sdk.core.GPHCore
import com.vallelix.api.GlideApp
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.inflater
import com.vallelix.feature.compose.message.ComposeAttachmentUiModel
import nl.vallelix.spar.R

class ComposeAttachmentDelegate(private val layout: Int, private val itemClickListener: (ComposeAttachmentUiModel) -> Unit = {}, private val deleteClickListener: (ComposeAttachmentUiModel) -> Unit = {}, private val customBinding: (view: View, item: ComposeAttachmentUiModel) -> Unit = { _, _ -> }) :
    AdapterDelegate<ComposeAttachmentUiModel, ComposeAttachmentDelegate.ViewHolder> {
    // The view type comes from the model class's hash, so all attachment rows share one view type
    // whatever layout is passed.
    override fun getViewType(): Int = ComposeAttachmentUiModel::class.java.hashCode()
    override fun isForViewType(item: Any, position: Int): Boolean = item is ComposeAttachmentUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = parent.context.inflater.inflate(layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(item: ComposeAttachmentUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set in bind before the row is shown; the click listeners read it only when clicked, so
         * they use the current item and not the one bound first.
         */
        private lateinit var item: ComposeAttachmentUiModel

        private val itemRemoveButton: ImageButton = itemView.findViewById(R.id.itemRemoveButton)
        private val itemThumbnailImageView: ImageView = itemView.findViewById(R.id.itemThumbnailImageView)
        private val itemProgressBar: ProgressBar = itemView.findViewById(R.id.itemProgressBar)

        init {
            itemRemoveButton.setOnClickListener {
                deleteClickListener(item)
            }

            itemThumbnailImageView.setOnClickListener {
                itemClickListener(item)
            }
        }

        fun bind(item: ComposeAttachmentUiModel) {
            this.item = item

            ViewUtils.setVisible(itemRemoveButton, item.canDelete)

            if (item.isGif) {
                downloadAndDisplayGif(item.giphyId, itemThumbnailImageView)
            } else {
                GlideApp.with(itemView).load(item.previewUri).into(itemThumbnailImageView)
            }

            ViewUtils.setVisible(itemProgressBar, item.isUploadInProgress)

            // Runs after the standard binding, so the caller can override visibility or images set
            // above.
            customBinding.invoke(itemView, item)
        }

        fun downloadAndDisplayGif(giphyId: String?, imageView: ImageView) {
            // The lookup is asynchronous; on error the callback returns early and the thumbnail
            // keeps whatever it showed before.
            GPHCore.gifById(giphyId ?: "") { response, error ->
                if (error != null) {
                    return@gifById
                }

                val gifUrl = response?.data?.images?.original?.gifUrl
                Glide.with(imageView.context)
                    .asGif()
                    .placeholder(R.drawable.image_placeholder)
                    .load(gifUrl ?: "")
                    .into(imageView)
            }
        }
    }
}
