/*
 * Renders one version of a message in its edit history list. The delegate inflates the view
 * binding for each row. Each ViewHolder builds its header, avatar, body and attachment renderers
 * once, tied to that row's views. Binding an item then only stores it and calls each renderer in
 * turn. Afterwards bind shows an overlay on every version except the latest. It also fills the
 * timestamp line with a "posted on" or "edited on" text built from the item's date.
 */
package com.vallelix.controller.adapter.delegates

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.renderers.AttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.TileHeaderRenderer
import com.vallelix.controller.adapter.delegates.renderers.UserAuthorAvatarRenderer
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.inflater
import com.vallelix.ui.models.EditHistoryUiModel
import com.vallelix.util.DateUtil
import com.vallelix.util.NetworkColors
import io.noties.markwon.Markwon
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ItemEditHistoryBinding

/**
 * The Markwon instance and the low data setting are passed to every holder this delegate creates,
 * so changing either needs a new delegate.
 */
class EditHistoryItemDelegate(
    private val markWon: Markwon,
    private val isLowDataModeEnabled: Boolean
) : AdapterDelegate<EditHistoryUiModel, EditHistoryItemDelegate.ViewHolder> {

    override fun getViewType(): Int = EditHistoryUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int): Boolean = item is EditHistoryUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inflater = parent.context.inflater
        val binding = ItemEditHistoryBinding.inflate(inflater, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(item: EditHistoryUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    inner class ViewHolder(private val binding: ItemEditHistoryBinding) : RecyclerView.ViewHolder(binding.root) {

        private val headerViewBinding = binding.messageHeaderView

        /**
         * The renderers capture this row's views, so they are reused as is when the holder is
         * recycled for another item.
         */
        private val tileHeaderRenderer = TileHeaderRenderer<EditHistoryUiModel>(headerViewBinding.messageHeaderTextView)
        private val avatarRenderer = UserAuthorAvatarRenderer<EditHistoryUiModel>(
            itemView,
            headerViewBinding.messageAvatarImageView,
            headerViewBinding.messageHeaderTextView
        )

        private val bodyRenderer = BodyRenderer(
            messageBody = binding.messageBodyView.messageBodyText,
            readMore = binding.messageReadMoreView.messageReadMoreText,
            markwon = markWon
        )

        /**
         * The cast requires the binding's root to be a ViewGroup; otherwise creating the holder
         * throws ClassCastException.
         */
        private val attachmentRenderer = AttachmentRenderer(
            itemView as ViewGroup,
            binding.messageEmbedView.messageEmbedLayout,
            false,
            isLowDataModeEnabled = isLowDataModeEnabled
        )

        private lateinit var item: EditHistoryUiModel

        /**
         * The link color and the timestamp icon do not depend on the item, so they are set once
         * per holder and not on every bind.
         */
        init {
            val networkColors = NetworkColors.getInstance()
            headerViewBinding.messageHeaderTextView.setLinkTextColor(networkColors.defaultPrimaryTextColor)

            val timestampAndDateEditedImageView = headerViewBinding.messageTimestampImageView
            ViewUtils.setVisible(timestampAndDateEditedImageView, true)
        }

        fun bind(item: EditHistoryUiModel) {
            // Must be stored first, because the bind helpers below read this property instead of
            // taking a parameter.
            this.item = item
            bindText()
            bindAttachments()
            bindAvatar()
            bindNames()

            // Versions that are not the latest get the overlay.
            ViewUtils.setVisible(binding.editedOverlay, item.isLatest.not())

            // isOriginal is checked first, so the original version always gets the "posted on"
            // text. Both texts format the same date twice, once as a localized date and once as a
            // localized time.
            headerViewBinding.messageTimestampTextView.text = when {
                item.isOriginal -> itemView.context.getString(
                    R.string.MESSAGE_HISTORY_POSTED_ON,
                    DateUtil.DATE_FORMAT_LOCALIZED.format(item.date),
                    DateUtil.TIME_FORMAT_LOCALIZED.format(item.date)
                )

                else -> itemView.context.getString(
                    R.string.MESSAGE_HISTORY_EDITED_ON,
                    DateUtil.DATE_FORMAT_LOCALIZED.format(item.date),
                    DateUtil.TIME_FORMAT_LOCALIZED.format(item.date)
                )
            }
        }

        private fun bindText() {
            bodyRenderer.render(item)
        }

        private fun bindAttachments() {
            attachmentRenderer.render(item)
        }

        private fun bindAvatar() {
            avatarRenderer.render(item)
        }

        private fun bindNames() {
            tileHeaderRenderer.render(item)
        }
    }
}
