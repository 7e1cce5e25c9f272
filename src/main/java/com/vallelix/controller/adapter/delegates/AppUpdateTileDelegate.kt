/*
 * Renders app-update tiles in a RecyclerView: the delegate claims every AppUpdateTileUiModel item,
 * inflates the tile layout and hands each item to a ViewHolder. Each holder builds its renderers
 * and click listeners once, against fixed subviews of the inflated layout. On each bind it stores
 * the item and passes it, or parts of it, to each renderer. The listeners read the stored item
 * when tapped, so they always report the most recently bound tile and need no re-registration.
 * bind must therefore run before any of those views is tapped.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.vallelix.controller.adapter.delegates.renderers.AttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.AuthorAvatarRenderer
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.BubbleRenderer
import com.vallelix.controller.adapter.delegates.renderers.InteractionRenderer
import com.vallelix.controller.adapter.delegates.renderers.OptionsRenderer
import com.vallelix.controller.adapter.delegates.renderers.RestrictionRenderer
import com.vallelix.controller.adapter.delegates.renderers.TileHeaderRenderer
import com.vallelix.controller.adapter.delegates.renderers.TimestampRenderer
import com.vallelix.extensions.getInflater
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.ui.models.AppUpdateTileUiModel
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.Commentable
import com.vallelix.ui.models.HasOptions
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.Reactable
import com.vallelix.usecase.StringProvider
import com.vallelix.util.DateUtil
import com.vallelix.util.NetworkColors
import io.noties.markwon.Markwon
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ItemMessageUpdateBinding
import nl.vallelix.vallelix.databinding.MessageBubbleTitleViewBinding
import nl.vallelix.vallelix.databinding.ViewMessageCountersBinding as MessageCountersViewBinding
import nl.vallelix.vallelix.databinding.ViewMessageFooterBinding as MessageFooterViewBinding
import nl.vallelix.vallelix.databinding.ViewMessageHeaderBinding as MessageHeaderViewBinding

/**
 * Callbacks default to no-ops, except reactionsPopUpListener and attachmentOptionsClickListener,
 * which every caller must supply; context supplies the inflater and the rest are passed to the
 * renderers.
 */
class AppUpdateTileDelegate(
    private val context: Context,
    private val stringProvider: StringProvider,
    private val dateUtil: DateUtil,
    private val messageClickListener: (Message) -> Unit = {},
    private val messageOptionsClickListener: (HasOptions) -> Unit = {},
    private val userClickListener: (String) -> Unit = {},
    private val appClickListener: (String) -> Unit = {},
    private val commentClickListener: (Commentable) -> Unit = {},
    private val recipientsClickListener: (Message) -> Unit = {},
    private val reactionClickListener: (Reactable, ReactableModel.ReactionType, Boolean) -> Unit = { _, _, _ -> },
    private val reactionsPopUpListener: () -> Unit,
    private val likersClickListener: (Reactable) -> Unit = {},
    private val attachmentClickListener: (AttachmentUiModel) -> Unit = {},
    private val sliderAttachmentClickListener: (AttachmentUiModel.Slider, Int) -> Unit = { _, _ -> },
    private val urlClickListener: (String) -> Unit = {},
    private val attachmentOptionsClickListener: (AttachmentUiModel.File) -> Unit,
    private val sliderSwipeListener: () -> Unit = {},
    private val markWon: Markwon,
    private val isLowDataModeEnabled: Boolean
) : AdapterDelegate<AppUpdateTileUiModel, AppUpdateTileDelegate.ViewHolder> {

    // The id comes from the hash of the model's class rather than a constant, so it is the same on
    // every call within a process.
    override fun getViewType() = AppUpdateTileUiModel::class.hashCode()

    // position is ignored, so the match depends only on the item's runtime type.
    override fun isForViewType(item: Any, position: Int) = item is AppUpdateTileUiModel

    // attachToParent is false because RecyclerView adds the item view to the parent itself.
    override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(ItemMessageUpdateBinding.inflate(getInflater(context), parent, false))
    override fun onBindViewHolder(item: AppUpdateTileUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    // Declared inner so it can use the delegate's listeners and services; renderers are created
    // per holder and reused for every item it binds.
    inner class ViewHolder(binding: ItemMessageUpdateBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * These shortcuts reach into the included header, footer, counters and bubble layouts
         * nested under messageUpdateView.
         */
        private val footerViewBinding: MessageFooterViewBinding = binding.messageUpdateView.messageFooterView
        private val countersViewBinding: MessageCountersViewBinding = binding.messageUpdateView.messageCountersView
        private val headerViewBinding: MessageHeaderViewBinding = binding.messageUpdateView.messageHeaderView
        private val bubbleTitleViewBinding: MessageBubbleTitleViewBinding = binding.messageUpdateView.messageBubbleTitleView

        /**
         * Taps on links inside the header text are sent to recipientsClickListener with the bound
         * message.
         */
        private val headerRenderer = TileHeaderRenderer<AppUpdateTileUiModel>(headerViewBinding.messageHeaderTextView, onTextLinkClicked = recipientsClickListener)
        /**
         * This renderer and headerRenderer both receive messageHeaderTextView; headerRenderer runs
         * after it in bind, so its writes to that view come last.
         */
        private val avatarRenderer = AuthorAvatarRenderer<AppUpdateTileUiModel>(
            itemView,
            headerViewBinding.messageAvatarImageView,
            headerViewBinding.messageHeaderTextView,
        )
        private val optionRendered = OptionsRenderer(headerViewBinding.headerOptionsCompatImageButton)
        private val bubbleRenderer = BubbleRenderer(
            bubbleViews = bubbleTitleViewBinding.bubbleTitleLinearLayout,
            textViews = bubbleTitleViewBinding.bubbleTitleTextView,
        )
        /**
         * The unnamed null fills the positional slot between commentsCountView and
         * forwardsCountView. messageFooterLinearLayout is shared with restrictionRenderer.
         */
        private val interactionRenderer = InteractionRenderer(
            interactionContainer = footerViewBinding.messageFooterLinearLayout,
            likeButton = footerViewBinding.btnReaction,
            reactionsCountView = countersViewBinding.txtReactionsCount,
            commentsCountView = footerViewBinding.txtCommentCount,
            null,
            forwardsCountView = countersViewBinding.txtExtraInfo,
            countersLayout = countersViewBinding.countersLinearLayout,
            reactionsContainer = countersViewBinding.containerReactions,
        )
        private val bodyRenderer = BodyRenderer(
            messageBodyTextView = binding.messageUpdateView.messageBodyView.messageBodyText,
            messageReadMoreTextView = binding.messageUpdateView.messageReadMoreView.messageReadMoreText,
            userClickListener = userClickListener,
            messageClickListener = messageClickListener,
            urlClickListener = urlClickListener,
            markWon = markWon
        )
        private val restrictionRenderer = RestrictionRenderer(
            footerContainer = footerViewBinding.messageFooterLinearLayout,
            messageFooterLockedLayout = binding.messageUpdateView.messageFooterLockedView.messageFooterLockedLayout,
            messageFooterLockedText = binding.messageUpdateView.messageFooterLockedView.messageFooterLockedText,
            stringProvider = stringProvider
        )
        /**
         * Timestamp, edited and ended markers all sit in the header, and dateUtil formats the
         * time.
         */
        private val timestampRenderer = TimestampRenderer(
            headerViewBinding.messageTimestampTextView,
            headerViewBinding.isEditedTextView,
            headerViewBinding.isEditedDividerTextView,
            headerViewBinding.messageTimestampImageView,
            headerViewBinding.isEndedDividerTextView,
            headerViewBinding.isEndedTextView,
            dateUtil
        )
        /**
         * The cast requires the item layout's root to be a ViewGroup, otherwise holder creation
         * throws. Images are shown at full size here because shouldDisplaySmallImage is false.
         */
        private val attachmentRenderer = AttachmentRenderer(
            itemView as ViewGroup,
            binding.messageUpdateView.messageEmbedView.messageEmbedLayout,
            shouldDisplaySmallImage = false,
            attachmentClickListener = attachmentClickListener,
            sliderAttachmentClickListener = sliderAttachmentClickListener,
            attachmentOptionsClickListener = attachmentOptionsClickListener,
            sliderSwipeListener = sliderSwipeListener,
            isLowDataModeEnabled = isLowDataModeEnabled
        )

        /**
         * Assigned only in bind; reading it first throws UninitializedPropertyAccessException,
         * which is why every listener below reads it at tap time.
         */
        private lateinit var item: AppUpdateTileUiModel

        /**
         * Runs once per holder, so these handlers stay attached across rebinds and always see the
         * current item.
         */
        init {
            itemView.setOnClickListener { messageClickListener(item) }

            // The colour is resolved from the item view's theme attribute once, when the holder is
            // created.
            footerViewBinding.messageFooterLinearLayout.setBackgroundColor(
                MaterialColors.getColor(itemView, R.attr.colorNeutralWhite)
            )
            // The reaction button reports the reaction type and an isSelf flag, which are
            // forwarded together with the bound item.
            footerViewBinding.btnReaction.setReactionsClickListener { reactionType, isSelf ->
                reactionClickListener(item, reactionType, isSelf)
            }
            footerViewBinding.btnReaction.setReactionsPopupListener { reactionsPopUpListener() }
            countersViewBinding.containerReactions.setOnClickListener {
                likersClickListener(item)
            }
            footerViewBinding.containerCommentButton.setOnClickListener {
                commentClickListener(item)
            }
            headerViewBinding.messageAvatarImageView.setOnClickListener {
                // When authorEid is null the tap does nothing.
                item.authorEid?.let { eid -> appClickListener(eid) }
            }
            headerViewBinding.headerOptionsCompatImageButton.setOnClickListener {
                messageOptionsClickListener(item)
            }
            // The colours are read once here, so each holder keeps the values that were current
            // when it was created.
            val networkColors = NetworkColors.getInstance()
            headerViewBinding.messageHeaderTextView.setLinkTextColor(networkColors.defaultPrimaryTextColor)
            // A TextView needs LinkMovementMethod for clickable spans in its text to respond to
            // taps; without it the header links would only be coloured.
            headerViewBinding.messageHeaderTextView.movementMethod = LinkMovementMethod.getInstance()
            binding.messageUpdateView.messageReadMoreView.messageReadMoreText.setTextColor(
                networkColors.networkLinkColor
            )
        }

        /**
         * The item is stored before rendering so callbacks fired during or after rendering see it.
         * restrictionRenderer runs after interactionRenderer, and both touch the footer container,
         * so its settings win there. Likewise headerRenderer runs after avatarRenderer on the
         * shared header text view.
         */
        fun bind(item: AppUpdateTileUiModel) {
            this.item = item
            bodyRenderer.render(item)
            // Only the bubble part reaches bubbleRenderer and only the interactions part reaches
            // interactionRenderer; the other renderers take the whole item.
            bubbleRenderer.render(item.bubble)
            interactionRenderer.render(item.interactions)
            restrictionRenderer.render(item)
            optionRendered.render(item)
            timestampRenderer.render(item)
            attachmentRenderer.render(item)
            avatarRenderer.render(item)
            headerRenderer.render(item)
        }
    }
}
