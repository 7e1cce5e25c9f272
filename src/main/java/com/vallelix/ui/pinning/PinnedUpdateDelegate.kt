/*
 * Renders a pinned update as one RecyclerView row. The delegate tells the adapter which items it
 * handles, inflates the row binding and passes each item to its ViewHolder. Each ViewHolder builds
 * its header, avatar, timestamp and pinner renderers and wires its click listeners once. Each bind
 * then runs the item through those renderers and fills the body. The body shows the text, or, when
 * the text is blank, a preview or placeholder for the first attachment.
 */
package com.vallelix.ui.pinning

import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import androidx.core.view.OneShotPreDrawListener
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.controller.adapter.delegates.renderers.PinnerRenderer
import com.vallelix.controller.adapter.delegates.renderers.TileHeaderRenderer
import com.vallelix.controller.adapter.delegates.renderers.TimestampRenderer
import com.vallelix.controller.adapter.delegates.renderers.UserAuthorAvatarRenderer
import com.vallelix.controller.adapter.delegates.renderers.markdown.MarkDownShowMorePlugin
import com.vallelix.extensions.fallback
import com.vallelix.extensions.getInflater
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.Message
import com.vallelix.util.DateUtil
import com.vallelix.util.NetworkColors
import io.noties.markwon.Markwon
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ItemPinnedUpdateBinding
import nl.vallelix.vallelix.databinding.ViewMessageHeaderBinding as MessageHeaderViewBinding

/**
 * markWon is optional; when it is null, every body is set as plain text, even if it is marked as
 * markdown.
 */
class PinnedUpdateDelegate(
    private val dateUtil: DateUtil,
    private val clickListener: ((Message) -> Unit),
    private val showMoreClickListener: ((Message) -> Unit),
    private val markWon: Markwon? = null
) : AdapterDelegate<PinnedUpdateUiModel, PinnedUpdateDelegate.ViewHolder> {

    /**
     * The view type comes from the model class, not the instance, so every pinned update shares
     * one view type and one pool of recycled holders.
     */
    override fun getViewType() = PinnedUpdateUiModel::class.java.hashCode()

    /**
     * viewType is ignored; only the item's runtime class decides whether this delegate handles it.
     */
    override fun isForViewType(item: Any, viewType: Int) = item is PinnedUpdateUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(ItemPinnedUpdateBinding.inflate(parent.context.getInflater(), parent, false))
    }

    override fun onBindViewHolder(item: PinnedUpdateUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    inner class ViewHolder(private val binding: ItemPinnedUpdateBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The click listeners read this field when a click happens, so they always act on the item
         * bound most recently. bind must have run before a listener can use it.
         */
        private lateinit var item: PinnedUpdateUiModel

        private val messageHeaderViewBinding: MessageHeaderViewBinding = binding.messageHeaderView
        /**
         * The header and avatar renderers both receive messageHeaderTextView, so both of them
         * write to that same view.
         */
        private val headerRenderer: TileHeaderRenderer<PinnedUpdateUiModel> =
            messageHeaderViewBinding.messageHeaderTextView.let {
                TileHeaderRenderer(it)
            }
        private val avatarRenderer: UserAuthorAvatarRenderer<PinnedUpdateUiModel> =
            UserAuthorAvatarRenderer(
                itemView,
                messageHeaderViewBinding.messageAvatarImageView,
                messageHeaderViewBinding.messageHeaderTextView,
            )
        private val timestampRenderer: TimestampRenderer =
            TimestampRenderer(
                messageHeaderViewBinding.messageTimestampTextView,
                messageHeaderViewBinding.isEditedTextView,
                messageHeaderViewBinding.isEditedDividerTextView,
                messageHeaderViewBinding.messageTimestampImageView,
                messageHeaderViewBinding.isEndedDividerTextView,
                messageHeaderViewBinding.isEndedTextView,
                dateUtil,
            )
        private val pinnerRenderer: PinnerRenderer =
            PinnerRenderer(binding.viewPinnerInfo.pinInfoContainer, binding.viewPinnerInfo.pinnerNameTextView, binding.viewPinnerInfo.pinMoreIcon)

        /**
         * Colours and listeners do not depend on the item, so they are set once per holder here
         * rather than on every bind.
         */
        init {
            with(NetworkColors.getInstance()) {
                messageHeaderViewBinding.messageHeaderTextView.setLinkTextColor(defaultPrimaryTextColor)
                messageHeaderViewBinding.messageHeaderTextView.movementMethod = LinkMovementMethod.getInstance()
                binding.readFullButton.setTextColor(networkButtonColor)
                // An alpha of 26 out of 255 is about 10% opacity, which gives a faint tint of the
                // button colour behind its full-colour text.
                binding.readFullButton.setBackgroundColor(ColorUtils.setAlphaComponent(networkButtonColor, 26))
            }
            // The whole row and the read-full button both call clickListener; only the pin-more
            // icon calls showMoreClickListener.
            itemView.setOnClickListener { clickListener.invoke(item) }
            binding.readFullButton.setOnClickListener { clickListener.invoke(item) }
            binding.viewPinnerInfo.pinMoreIcon.setOnClickListener { showMoreClickListener.invoke(item) }
        }

        fun bind(item: PinnedUpdateUiModel) {
            this.item = item
            headerRenderer.render(item)
            avatarRenderer.render(item)
            timestampRenderer.render(item)
            pinnerRenderer.render(item)
            // Rows are recycled, so these lines reset the defaults: image count hidden, body
            // shown, image container hidden. Without them, a row could keep the image state of an
            // item bound earlier.
            binding.pinnedUpdateImageCount.setVisible(false)
            binding.pinnedUpdateBodyTextView.setVisible(true)
            binding.pinnedUpdateImageViewContainer.setVisible(false)
            val pinnedUpdateBodyTextView = binding.pinnedUpdateBodyTextView
            markWon?.let { markWon ->
                if (item.body.isMarkdown) {
                    // The plugin instance belongs to the shared Markwon object, so its maxLength
                    // is set to this item's limit just before each render. Markwon's requirePlugin
                    // throws if the plugin is not registered.
                    markWon.requirePlugin(MarkDownShowMorePlugin::class.java).maxLength = item.body.maxTextLength
                    markWon.setMarkdown(pinnedUpdateBodyTextView, item.body.fullText.toString())
                } else {
                    pinnedUpdateBodyTextView.text = item.body.fullText
                }
            } ?: run {
                pinnedUpdateBodyTextView.text = item.body.fullText
            }
            // The attachment view is used only when the text is empty or whitespace and at least
            // one attachment exists. Only the first attachment is checked: for example, blank text
            // with [Video, Image] shows the video placeholder.
            if (item.body.fullText.isBlank() && item.attachments.isNotEmpty()) {
                when (val attachment = item.attachments[0]) {
                    is AttachmentUiModel.Image -> {
                        binding.pinnedUpdateBodyTextView.setVisible(false)
                        binding.pinnedUpdateImageViewContainer.setVisible(true)
                        GlideApp.with(itemView.context)
                            .load(attachment.previewUrlSmall)
                            .fallback(itemView.context, attachment.previewUrlSmall, attachment.previewFallbackUrl)
                            .into(binding.pinnedUpdateImageView)
                    }
                    is AttachmentUiModel.Slider -> {
                        binding.pinnedUpdateBodyTextView.setVisible(false)
                        binding.pinnedUpdateImageViewContainer.setVisible(true)
                        // This branch requires the slider's list to be non-empty with an Image
                        // first; otherwise the indexing or the cast throws. Only that first image
                        // is loaded as the preview.
                        val firstImage = attachment.attachments[0] as AttachmentUiModel.Image
                        GlideApp.with(itemView.context)
                            .load(firstImage.previewUrlSmall)
                            .fallback(itemView.context, firstImage.previewUrlSmall, firstImage.previewFallbackUrl)
                            .into(binding.pinnedUpdateImageView)
                        binding.pinnedUpdateImageCount.setVisible(true)
                        // The count is the size of the whole slider list, so a slider of 4 images
                        // shows the NUMBER_OF_IMAGES string formatted with 4.
                        binding.pinnedUpdateImageCount.text = itemView.context.getString(R.string.NUMBER_OF_IMAGES, attachment.attachments.size)
                    }
                    is AttachmentUiModel.File -> {
                        // The file, URL and video branches keep the body visible but replace the
                        // blank text with a fixed placeholder string.
                        binding.pinnedUpdateBodyTextView.setVisible(true)
                        binding.pinnedUpdateImageViewContainer.setVisible(false)
                        binding.pinnedUpdateBodyTextView.text = itemView.context.getString(R.string.PINNED_UPDATE_FILES_PLACEHOLDER)
                    }
                    is AttachmentUiModel.Url -> {
                        binding.pinnedUpdateBodyTextView.setVisible(true)
                        binding.pinnedUpdateImageViewContainer.setVisible(false)
                        binding.pinnedUpdateBodyTextView.text = itemView.context.getString(R.string.PINNED_UPDATE_EMBED_PLACEHOLDER)
                    }
                    is AttachmentUiModel.Video -> {
                        binding.pinnedUpdateBodyTextView.setVisible(true)
                        binding.pinnedUpdateImageViewContainer.setVisible(false)
                        binding.pinnedUpdateBodyTextView.text = itemView.context.getString(R.string.PINNED_UPDATE_VIDEO_PLACEHOLDER)
                    }
                }
            }
            // The listener runs once, after layout and before the next draw, so height holds its
            // laid-out value. For example, a height of 300 px and a line height of 48 px give 6
            // lines, because integer division drops the remainder.
            OneShotPreDrawListener.add(pinnedUpdateBodyTextView) {
                // Limit the body to the number of lines that fit in the laid-out view
                pinnedUpdateBodyTextView.maxLines = pinnedUpdateBodyTextView.height / pinnedUpdateBodyTextView.lineHeight
            }
            // A resource id of 0 clears the background, so a recycled row does not keep the border
            // of an item bound earlier.
            val drawableRes = if (item.borderVisible) R.drawable.background_pinned_messages_container else 0
            binding.pinnedUpdateContainer.setBackgroundResource(drawableRes)
        }
    }
}
