/*
 * Turns each UpdateTileUiModel into a RecyclerView row by inflating ItemMessageUpdateBinding and
 * handing each region of that layout to its own renderer. The delegate claims items by runtime
 * type. onCreateViewHolder inflates a row, and onBindViewHolder forwards the item to
 * ViewHolder.bind. Each ViewHolder builds its renderers, colors and click listeners once, at
 * construction. After that, bind stores the current item and redraws every section. The click
 * handlers read the stored item only when they fire, so they act on whatever item was bound last,
 * and bind must run before any of them reads it.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.color.MaterialColors
import com.vallelix.controller.adapter.delegates.renderers.AttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.BubbleRenderer
import com.vallelix.controller.adapter.delegates.renderers.InteractionRenderer
import com.vallelix.controller.adapter.delegates.renderers.OptionsRenderer
import com.vallelix.controller.adapter.delegates.renderers.PinnerRenderer
import com.vallelix.controller.adapter.delegates.renderers.RestrictionRenderer
import com.vallelix.controller.adapter.delegates.renderers.SeeTranslationRenderer
import com.vallelix.controller.adapter.delegates.renderers.TileHeaderRenderer
import com.vallelix.controller.adapter.delegates.renderers.TimestampRenderer
import com.vallelix.controller.adapter.delegates.renderers.UserAuthorAvatarRenderer
import com.vallelix.extensions.getInflater
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.AuthorState
import com.vallelix.ui.models.Commentable
import com.vallelix.ui.models.HasOptions
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.Reactable
import com.vallelix.ui.models.UpdateTileUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.util.DateUtil
import com.vallelix.util.NetworkColors

import io.noties.markwon.Markwon

import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ItemMessageUpdateBinding

/**
 * Collects the callbacks and feature flags that the renderers and click handlers use. Most
 * listeners default to no-ops, but reactionsPopUpListener, the three flags and markWon must be
 * supplied.
 */
class UpdateTileDelegate(
    private val context: Context,
    private val stringProvider: StringProvider,
    private val dateUtil: DateUtil,
    private val messageClickListener: (Message) -> Unit = {},
    private val messageOptionsClickListener: (HasOptions) -> Unit = {},
    private val userClickListener: (String) -> Unit = {},
    private val commentClickListener: (Commentable) -> Unit = {},
    private val recipientsClickListener: (Message) -> Unit = {},
    private val reactionClickListener: (Reactable, ReactableModel.ReactionType, Boolean) -> Unit = { _, _, _ -> },
    private val reactionsPopUpListener: () -> Unit,
    private val likersClickListener: (Reactable) -> Unit = {},
    private val attachmentClickListener: (AttachmentUiModel) -> Unit = {},
    private val sliderAttachmentClickListener: (AttachmentUiModel.Slider, Int) -> Unit = { _, _ -> },
    private val urlClickListener: (String) -> Unit = {},
    private val attachmentOptionsClickListener: (AttachmentUiModel.File) -> Unit = {},
    private val sliderSwipeListener: () -> Unit = {},
    private val isTimelineFormattingEnabled: Boolean,
    private val markWon: Markwon,
    private val seeTranslationClickListener: (Message) -> Unit = {},
    private val translationVisibilityEnabled: Boolean,
    private val lowDataModeEnabled: Boolean,
) : AdapterDelegate<UpdateTileUiModel, UpdateTileDelegate.ViewHolder> {

    // The view type is the hash code of the model's Class object. It must not collide with the
    // view types of other delegates registered in the same adapter.
    override fun getViewType(): Int = UpdateTileUiModel::class.java.hashCode()
    // Position is ignored, and matching is purely by the runtime type of the item.
    override fun isForViewType(item: Any, position: Int) = item is UpdateTileUiModel

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is passed
        // only so the root gets proper layout params.
        val binding = ItemMessageUpdateBinding.inflate(
            context.getInflater(),
            parent,
            false,
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(item: UpdateTileUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    inner class ViewHolder(
        binding: ItemMessageUpdateBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Set on every bind and read lazily by the click handlers; accessing it before the first
         * bind throws UninitializedPropertyAccessException.
         */
        private lateinit var item: UpdateTileUiModel
        /**
         * Shortcuts to the footer, counters, header and bubble sub-bindings, which many renderers
         * and listeners below share.
         */
        private val footerViewBinding = binding.messageUpdateView.messageFooterView
        private val countersViewBinding = binding.messageUpdateView.messageCountersView
        private val headerViewBinding = binding.messageUpdateView.messageHeaderView
        private val bubbleTitleViewBinding = binding.messageUpdateView.messageBubbleTitleView
        private val headerRenderer = TileHeaderRenderer<UpdateTileUiModel>(
            headerViewBinding.messageHeaderTextView,
            userClickListener,
            recipientsClickListener,
        )
        private val avatarRenderer = UserAuthorAvatarRenderer<UpdateTileUiModel>(
            itemView,
            headerViewBinding.messageAvatarImageView,
            headerViewBinding.messageHeaderTextView,
        )
        /**
         * Drives the overflow button in the header; its clicks are wired separately in init.
         */
        private val optionRendered = OptionsRenderer(headerViewBinding.headerOptionsCompatImageButton)
        private val bubbleRenderer = BubbleRenderer(
            bubbleTitleViewBinding.bubbleTitleLinearLayout,
            bubbleTitleViewBinding.bubbleTitleTextView,
        )
        /**
         * The footer and counters views are shared with RestrictionRenderer, so the two renderers
         * write to the same footer layout.
         */
        private val interactionRenderer = InteractionRenderer(
            footerViewBinding.messageFooterLinearLayout,
            footerViewBinding.btnReaction,
            countersViewBinding.txtReactionsCount,
            footerViewBinding.txtCommentCount,
            null,
            countersViewBinding.txtExtraInfo,
            countersViewBinding.countersLinearLayout,
            countersViewBinding.containerReactions,
        )
        /**
         * Receives the negation of isTimelineFormattingEnabled, so when timeline formatting is on,
         * this renderer gets false.
         */
        private val bodyRenderer = BodyRenderer(
            binding.messageUpdateView.messageBodyView.messageBodyText,
            binding.messageUpdateView.messageReadMoreView.messageReadMoreText,
            userClickListener,
            messageClickListener,
            urlClickListener,
            !isTimelineFormattingEnabled,
            markWon,
        )

        private val seeTranslationRenderer = SeeTranslationRenderer(
            binding.messageUpdateView.seeTranslationView.root,
            seeTranslationClickListener,
            translationVisibilityEnabled,
        )

        private val restrictionRenderer = RestrictionRenderer(
            footerViewBinding.messageFooterLinearLayout,
            binding.messageUpdateView.messageFooterLockedView.messageFooterLockedLayout,
            binding.messageUpdateView.messageFooterLockedView.messageFooterLockedText,
            stringProvider,
        )
        private val timestampRenderer = TimestampRenderer(
            headerViewBinding.messageTimestampTextView,
            headerViewBinding.isEditedTextView,
            headerViewBinding.isEditedDividerTextView,
            headerViewBinding.messageTimestampImageView,
            headerViewBinding.isEndedDividerTextView,
            headerViewBinding.isEndedTextView,
            dateUtil,
        )
        /**
         * The row's root view is cast to ViewGroup here, which throws ClassCastException if the
         * inflated root is not a ViewGroup.
         */
        private val attachmentRenderer = AttachmentRenderer(
            itemView as ViewGroup,
            binding.messageUpdateView.messageEmbedView.messageEmbedLayout,
            false,
            attachmentClickListener,
            sliderAttachmentClickListener,
            attachmentOptionsClickListener,
            sliderSwipeListener,
            lowDataModeEnabled,
        )
        /**
         * The pinner's more icon is forced hidden after each render in bind.
         */
        private val pinnerRenderer = PinnerRenderer(
            binding.messageUpdateView.viewPinnerInfo.pinInfoContainer,
            binding.messageUpdateView.viewPinnerInfo.pinnerNameTextView,
            binding.messageUpdateView.viewPinnerInfo.pinMoreIcon,
        )

        /**
         * For a non-anonymized author, this only navigates when authorEid is non-null and silently
         * does nothing otherwise. For an anonymized author, it shows the deleted-user message as a
         * long toast instead.
         */
        private fun navigateToAuthor() {
            if (item.authorState != AuthorState.ANONYMIZED) {
                item.authorEid?.let { authorEid ->
                    userClickListener.invoke(authorEid)
                }
            } else {
                Toast.makeText(
                    itemView.context,
                    R.string.CONVERSATION_DELETED_USER_BANNER,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }

        /**
         * Runs once per holder, after the property initializers above, because Kotlin executes
         * initializers and init blocks in declaration order. That ordering guarantees the bindings
         * exist before listeners are attached.
         */
        init {
            footerViewBinding.messageFooterLinearLayout.setBackgroundColor(
                MaterialColors.getColor(
                    itemView,
                    R.attr.colorNeutralWhite,
                ),
            )
            // A tap anywhere on the row that a child view does not consume opens the message that
            // is currently bound.
            itemView.setOnClickListener {
                messageClickListener.invoke(item)
            }
            // The item is read when the reaction is clicked, not when the listener is set
            footerViewBinding.btnReaction.setReactionsClickListener { reactionType, isSelected ->
                reactionClickListener.invoke(item, reactionType, isSelected)
            }
            // The popup callback takes no arguments, so it carries no information about which item
            // was tapped.
            footerViewBinding.btnReaction.setReactionsPopupListener {
                reactionsPopUpListener.invoke()
            }
            // Tapping the reactions summary opens the list of likers for the current item.
            countersViewBinding.containerReactions.setOnClickListener {
                likersClickListener.invoke(item)
            }
            // The whole comment container acts as the button, not just its label.
            footerViewBinding.containerCommentButton.setOnClickListener {
                commentClickListener.invoke(item)
            }
            // Avatar taps are routed through navigateToAuthor so anonymized authors get a toast
            // instead of navigation.
            headerViewBinding.messageAvatarImageView.setOnClickListener {
                navigateToAuthor()
            }
            // The current item is passed as HasOptions to the overflow-menu callback.
            headerViewBinding.headerOptionsCompatImageButton.setOnClickListener {
                messageOptionsClickListener.invoke(item)
            }
            // Colors are read once, when the holder is created, and are not re-read on each bind.
            val networkColors = NetworkColors.getInstance()
            headerViewBinding.messageHeaderTextView.setLinkTextColor(networkColors.defaultPrimaryTextColor)
            // Without this movement method, link spans in the header text would render but would
            // not respond to taps.
            headerViewBinding.messageHeaderTextView.movementMethod = LinkMovementMethod.getInstance()
            binding.messageUpdateView.messageReadMoreView.messageReadMoreText.setTextColor(
                networkColors.networkLinkColor,
            )
        }

        /**
         * Assigning item first ensures that any click after this call refers to the new item
         * rather than a recycled one.
         */
        fun bind(item: UpdateTileUiModel) {
            this.item = item
            bodyRenderer.render(item)
            seeTranslationRenderer.render(item)
            // The bubble and interaction renderers receive sub-objects of the item, while the
            // others receive the whole model.
            bubbleRenderer.render(item.bubble)
            interactionRenderer.render(item.interactions)
            restrictionRenderer.render(item)
            optionRendered.render(item)
            timestampRenderer.render(item)
            attachmentRenderer.render(item)
            avatarRenderer.render(item)
            headerRenderer.render(item)
            pinnerRenderer.render(item)
            // This runs after render on every bind, so the more icon stays hidden regardless of
            // what render decided.
            pinnerRenderer.isMoreIconVisible(false)
        }
    }
}
