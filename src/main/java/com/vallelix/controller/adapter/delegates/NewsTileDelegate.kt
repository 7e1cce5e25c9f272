/*
 * Renders a news message of the timeline in a DelegatableAdapter list, handing each part of the
 * tile to a renderer object: header, avatar, timestamp, options, cover image, acknowledgement
 * label, body, translation link, reaction and comment footer, and the locked footer. Each
 * ViewHolder builds its renderers once around its own views and wires every click listener in
 * init. Bind then stores the item and has each renderer redraw from it. The listeners read the
 * stored item when tapped, so a recycled holder reports whichever news item it currently shows,
 * and every tap goes out through the callbacks passed to the delegate.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.color.MaterialColors
import com.vallelix.controller.adapter.delegates.renderers.AckNewsLabelRenderer
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.HeaderImageRenderer
import com.vallelix.controller.adapter.delegates.renderers.InteractionRenderer
import com.vallelix.controller.adapter.delegates.renderers.OptionsRenderer
import com.vallelix.controller.adapter.delegates.renderers.RestrictionRenderer
import com.vallelix.controller.adapter.delegates.renderers.SeeTranslationRenderer
import com.vallelix.controller.adapter.delegates.renderers.TileHeaderRenderer
import com.vallelix.controller.adapter.delegates.renderers.TimestampRenderer
import com.vallelix.controller.adapter.delegates.renderers.UserAuthorAvatarRenderer
import com.vallelix.extensions.getInflater
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.ui.models.AuthorState
import com.vallelix.ui.models.Commentable
import com.vallelix.ui.models.HasOptions
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.NewsTileUiModel
import com.vallelix.ui.models.Reactable
import com.vallelix.usecase.StringProvider
import com.vallelix.util.DateUtil
import com.vallelix.util.NetworkColors

import io.noties.markwon.Markwon

import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ViewTimelineNewsTileBinding

/**
 * Adapter delegate for news items on the timeline: header, cover, acknowledgement label, title,
 * body and footer. The message given to messageClickListener is also [com.vallelix.ui.models.Acknowledgeable].
 */
class NewsTileDelegate(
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
    private val urlClickListener: (String) -> Unit = {},
    private val markWon: Markwon,
    private val seeTranslationClickListener: (Message) -> Unit = {},
    private val translationVisibilityEnabled: Boolean,
) : AdapterDelegate<NewsTileUiModel, NewsTileDelegate.ViewHolder> {

    // The class hash ties the view type to NewsTileUiModel; DelegatableAdapter's
    // onCreateViewHolder uses the same number to find this delegate again.
    override fun getViewType(): Int = NewsTileUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is NewsTileUiModel

    // Inflates with the delegate's context; the holder's renderers and listeners are all set up
    // during this call.
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(ViewTimelineNewsTileBinding.inflate(context.getInflater(), parent, false))

    override fun onBindViewHolder(item: NewsTileUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    // Inner class so its renderers and listeners can use the delegate's callbacks, stringProvider,
    // dateUtil and markWon.
    inner class ViewHolder(private val binding: ViewTimelineNewsTileBinding) : RecyclerView.ViewHolder(binding.root) {

        /** Set in bind; the listeners set in init read it when clicked. */
        private lateinit var item: NewsTileUiModel
        /**
         * Shortcuts to the included header, footer and counters layouts, used to hand their views
         * to the renderers below.
         */
        private val headerViewBinding = binding.messageHeaderView
        private val footerViewBinding = binding.messageFooterView
        private val countersViewBinding = binding.messageCountersView
        /**
         * The header text gets the user and recipients callbacks; its link color and movement
         * method are set in init.
         */
        private val headerRenderer = TileHeaderRenderer<NewsTileUiModel>(
            headerViewBinding.messageHeaderTextView,
            userClickListener,
            recipientsClickListener,
        )
        private val avatarRenderer = UserAuthorAvatarRenderer<NewsTileUiModel>(
            itemView,
            headerViewBinding.messageAvatarImageView,
            headerViewBinding.messageHeaderTextView,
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
        private val optionsRenderer = OptionsRenderer(headerViewBinding.headerOptionsCompatImageButton)
        private val headerImageRenderer = HeaderImageRenderer(itemView, binding.headerImageView)
        private val ackNewsLabelRenderer = AckNewsLabelRenderer(binding.ackNewsLabelLayout, binding.ackNewsTextView, true)
        private val bodyRenderer = BodyRenderer(
            binding.messageBodyView.messageBodyText,
            binding.messageReadMoreView.messageReadMoreText,
            userClickListener,
            messageClickListener,
            urlClickListener,
            true,
            markWon,
        )
        private val seeTranslationRenderer = SeeTranslationRenderer(
            binding.seeTranslationView.root,
            seeTranslationClickListener,
            translationVisibilityEnabled,
        )
        /**
         * The footer and the counters above it both go to the interaction renderer, which bind
         * feeds the item's interactions rather than the whole item.
         */
        private val interactionRenderer = InteractionRenderer(
            footerViewBinding.messageFooterLinearLayout,
            footerViewBinding.btnReaction,
            countersViewBinding.txtReactionsCount,
            footerViewBinding.txtCommentCount,
            countersViewBinding.imgNewsReaders,
            countersViewBinding.txtExtraInfo,
            countersViewBinding.countersLinearLayout,
            countersViewBinding.containerReactions,
        )
        /**
         * Shares the footer layout with the interaction renderer and also gets the locked footer
         * views; bind runs it last, after the interaction renderer.
         */
        private val restrictionRenderer = RestrictionRenderer(
            footerViewBinding.messageFooterLinearLayout,
            binding.messageFooterLockedView.messageFooterLockedLayout,
            binding.messageFooterLockedView.messageFooterLockedText,
            stringProvider,
        )

        init {
            // Styling that does not depend on the item is done once here rather than on every
            // bind.
            footerViewBinding.messageFooterLinearLayout.setBackgroundColor(
                MaterialColors.getColor(itemView, R.attr.colorNeutralWhite),
            )
            // Every listener below reads item at tap time; item is lateinit, so these taps depend
            // on bind having run first.
            itemView.setOnClickListener { messageClickListener(item) }
            footerViewBinding.btnReaction.setReactionsClickListener { reactionType, isSelected ->
                reactionClickListener(item, reactionType, isSelected)
            }
            // The popup listener forwards no item, unlike the reaction clicks above.
            footerViewBinding.btnReaction.setReactionsPopupListener { reactionsPopUpListener() }
            countersViewBinding.containerReactions.setOnClickListener { likersClickListener(item) }
            footerViewBinding.containerCommentButton.setOnClickListener { commentClickListener(item) }
            headerViewBinding.messageAvatarImageView.setOnClickListener { navigateToAuthor() }
            headerViewBinding.headerOptionsCompatImageButton.setOnClickListener { messageOptionsClickListener(item) }
            // Links in the header text take the network's default primary text color, and
            // LinkMovementMethod is what lets clickable spans in a TextView respond to taps.
            val networkColors = NetworkColors.getInstance()
            headerViewBinding.messageHeaderTextView.setLinkTextColor(networkColors.defaultPrimaryTextColor)
            headerViewBinding.messageHeaderTextView.movementMethod = LinkMovementMethod.getInstance()
        }

        /** Anonymized authors have no profile: a toast says so instead. */
        private fun navigateToAuthor() {
            // An author who is not anonymized but has a null authorEid makes the tap do nothing.
            if (item.authorState != AuthorState.ANONYMIZED) {
                item.authorEid?.let(userClickListener)
            } else {
                Toast.makeText(itemView.context, R.string.CONVERSATION_DELETED_USER_BANNER, Toast.LENGTH_LONG).show()
            }
        }

        fun bind(item: NewsTileUiModel) {
            // Stored first so listeners tapped after this bind report this item.
            this.item = item
            // Each renderer is handed the same item and updates only its own views; the cover
            // renderer gets just the image URL.
            headerRenderer.render(item)
            avatarRenderer.render(item)
            timestampRenderer.render(item)
            optionsRenderer.render(item)
            headerImageRenderer.render(item.headerImageUrl)
            ackNewsLabelRenderer.render(item)
            // The title is the only part set directly rather than through a renderer.
            binding.newsTitleTextView.text = item.title
            bodyRenderer.render(item)
            seeTranslationRenderer.render(item)
            interactionRenderer.render(item.interactions)
            restrictionRenderer.render(item)
        }
    }
}
