/*
 * Renders poll messages as RecyclerView tiles through the AdapterDelegate contract. The adapter
 * asks isForViewType, inflates item_message_poll through onCreateViewHolder, and hands each
 * PollTileUiModel to onBindViewHolder. Each ViewHolder looks up its views once, wraps them in
 * renderers and wires click handlers in init. Its bind then stores the current item and runs every
 * renderer over it. Because ViewHolder is an inner class, its handlers call the delegate's
 * listener lambdas with whichever item was last bound, and most of those lambdas default to doing
 * nothing.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.color.MaterialColors
import com.vallelix.controller.adapter.delegates.renderers.AnswersRenderer
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.BubbleTextRenderer
import com.vallelix.controller.adapter.delegates.renderers.InteractionRenderer
import com.vallelix.controller.adapter.delegates.renderers.OptionsRenderer
import com.vallelix.controller.adapter.delegates.renderers.PinnerRenderer
import com.vallelix.controller.adapter.delegates.renderers.RestrictionRenderer
import com.vallelix.controller.adapter.delegates.renderers.TileHeaderRenderer
import com.vallelix.controller.adapter.delegates.renderers.TimestampRenderer
import com.vallelix.controller.adapter.delegates.renderers.UserAuthorAvatarRenderer
import com.vallelix.extensions.getInflater
import com.vallelix.extensions.ViewUtils
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.ui.models.AuthorState
import com.vallelix.ui.models.Commentable
import com.vallelix.ui.models.HasOptions
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.PollTileUiModel
import com.vallelix.ui.models.Reactable
import com.vallelix.ui.view.imageView.AvatarImageView
import com.vallelix.ui.view.reactions.ReactionButton
import com.vallelix.usecase.StringProvider
import com.vallelix.util.DateUtil
import com.vallelix.util.NetworkColors

import io.noties.markwon.Markwon

import nl.vallelix.spar.R

class PollTileDelegate(
    private val context: Context,
    private val stringProvider: StringProvider,
    private val dateUtil: DateUtil,
    private val answerClickListener: (String, String, Boolean) -> Unit,
    private val messageClickListener: (Message) -> Unit = {},
    private val messageOptionsClickListener: (HasOptions) -> Unit = {},
    private val userClickListener: (String) -> Unit = {},
    private val commentClickListener: (Commentable) -> Unit = {},
    private val recipientsClickListener: (Message) -> Unit = {},
    private val reactionClickListener: (Reactable, ReactableModel.ReactionType, Boolean) -> Unit = { _, _, _ -> },
    private val reactionsPopUpListener: () -> Unit,
    private val likersClickListener: (Reactable) -> Unit = { _ -> },
    private val urlClickListener: (String) -> Unit = { _ -> },
    private val markWon: Markwon,
) : AdapterDelegate<PollTileUiModel, PollTileDelegate.ViewHolder> {

    // The view type id is the hash code of the PollTileUiModel class object, so it is the same for
    // every poll item, and all poll tiles share one pool of recycled holders.
    override fun getViewType() = PollTileUiModel::class.java.hashCode()

    // The position is ignored and the match depends only on the item's runtime type, so subclasses
    // of PollTileUiModel match as well.
    override fun isForViewType(item: Any, position: Int): Boolean {
        return item is PollTileUiModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // Passing attachToRoot = false lets the parent supply layout params while RecyclerView
        // attaches the view itself.
        return ViewHolder(context.getInflater().inflate(R.layout.item_message_poll, parent, false))
    }

    override fun onBindViewHolder(item: PollTileUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    // Declared inner so its click handlers can reach the delegate's listener lambdas and shared
    // collaborators without copying them.
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val messageAvatarImageView: AvatarImageView = itemView.findViewById(R.id.messageAvatarImageView)
        private val headerOptionsCompatImageButton: View = itemView.findViewById(R.id.headerOptionsCompatImageButton)
        private val messageHeaderTextView: TextView = itemView.findViewById(R.id.messageHeaderTextView)
        private val messageTitleTextView: TextView = itemView.findViewById(R.id.messageTitleTextView)
        private val messageBodyView: TextView = itemView.findViewById(R.id.message_body_text)
        private val commentButton: LinearLayout = itemView.findViewById(R.id.containerCommentButton)
        private val txtCommentCount: TextView = itemView.findViewById(R.id.txtCommentCount)
        private val txtReactionsCount: TextView = itemView.findViewById(R.id.txtReactionsCount)

        private val viewReactionsClick: View = itemView.findViewById(R.id.containerReactions)
        private val btnReaction: ReactionButton = itemView.findViewById(R.id.btnReaction)

        /**
         * The renderers are built once per holder from views found at construction, then reused on
         * every bind, so each render call must fully overwrite what the previous item left behind.
         */
        private val tileHeaderRenderer = TileHeaderRenderer<PollTileUiModel>(messageHeaderTextView, userClickListener, recipientsClickListener)
        private val avatarRenderer = UserAuthorAvatarRenderer<PollTileUiModel>(itemView, messageAvatarImageView, messageHeaderTextView)
        private val optionRendered = OptionsRenderer(headerOptionsCompatImageButton)
        private val bubbleTextRenderer = BubbleTextRenderer(
            itemView.findViewById(R.id.bubbleTitleLinearLayout),
            itemView.findViewById(R.id.bubbleTitleTextView)
        )

        /**
         * The interaction renderer and the restriction renderer receive the same
         * messageFooterView. Restriction renders after interaction in bind, so any change it makes
         * to that shared footer is applied last.
         */
        private val interactionRenderer = InteractionRenderer(
            itemView.findViewById(R.id.messageFooterView),
            btnReaction,
            txtReactionsCount,
            txtCommentCount,
            itemView.findViewById(R.id.imgPollVotes),
            itemView.findViewById(R.id.txtExtraInfo),
            itemView.findViewById(R.id.messageCountersView),
            viewReactionsClick
        )
        private val restrictionRenderer = RestrictionRenderer(
            itemView.findViewById(R.id.messageFooterView),
            itemView.findViewById(R.id.messageFooterLockedView),
            itemView.findViewById(R.id.message_footer_locked_text),
            stringProvider
        )
        private val timestampRenderer = TimestampRenderer(
            itemView.findViewById(R.id.messageTimestampTextView),
            itemView.findViewById(R.id.isEditedTextView),
            itemView.findViewById(R.id.isEditedDividerTextView),
            itemView.findViewById(R.id.messageTimestampImageView),
            itemView.findViewById(R.id.isEndedDividerTextView),
            itemView.findViewById(R.id.isEndedTextView),
            dateUtil
        )

        private val bodyRenderer = BodyRenderer(
            messageBodyTextView = messageBodyView,
            messageReadMoreTextView = itemView.findViewById(R.id.messageReadMoreView),
            userClickListener = userClickListener,
            messageClickListener = messageClickListener,
            isDefaultReadMoreBehavior = true,
            markWon = markWon
        )

        /**
         * Answer clicks go through answerClickListener, which has no default value, so every
         * caller of this delegate must supply it.
         */
        private val answersRenderer = AnswersRenderer(
            itemView.findViewById(R.id.openPollDetailsButton),
            itemView.findViewById(R.id.answersRecyclerView),
            stringProvider,
            answerClickListener,
            messageClickListener
        )
        private val pinnerRenderer = PinnerRenderer(
            itemView.findViewById(R.id.viewPinnerInfo),
            itemView.findViewById(R.id.pinnerNameTextView),
            itemView.findViewById(R.id.pinMoreIcon)
        )

        /**
         * The item is lateinit and read by every click handler set in init. bind must therefore
         * run before any click reaches those handlers, or the access throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var item: PollTileUiModel

        /**
         * Handlers are attached once per holder rather than per bind. They read the item field
         * when the click happens, so a recycled holder reports its current item, not the one it
         * showed first.
         */
        init {
            // The footer background is fixed here at construction, so later binds never change it.
            itemView.findViewById<LinearLayout>(R.id.messageFooterView)
                .setBackgroundColor(MaterialColors.getColor(itemView, R.attr.colorNeutralWhite))
            itemView.setOnClickListener {
                messageClickListener(item)
            }
            // Forwards the reaction type and whether it was added or removed, paired with the item
            // currently bound.
            btnReaction.setReactionsClickListener { reactionType, added ->
                reactionClickListener(item, reactionType, added)
            }
            btnReaction.setReactionsPopupListener {
                reactionsPopUpListener()
            }
            viewReactionsClick.setOnClickListener {
                likersClickListener(item)
            }
            commentButton.setOnClickListener {
                commentClickListener(item)
            }
            messageAvatarImageView.setOnClickListener {
                navigateToAuthor()
            }
            headerOptionsCompatImageButton.setOnClickListener {
                messageOptionsClickListener(item)
            }

            // LinkMovementMethod is needed for clickable spans in the header text to receive taps.
            // The link colour is taken from NetworkColors at construction, not on each bind.
            messageHeaderTextView.setLinkTextColor(NetworkColors.getInstance().defaultPrimaryTextColor)
            messageHeaderTextView.movementMethod = LinkMovementMethod.getInstance()
        }

        /**
         * For an anonymized author this shows a toast and never calls userClickListener. For any
         * other author state it calls userClickListener only when authorEid is non-null, and a
         * null id makes the tap do nothing.
         */
        private fun navigateToAuthor() {
            if (item.authorState != AuthorState.ANONYMIZED) {
                item.authorEid?.let {
                    userClickListener.invoke(it)
                }
            } else {
                Toast.makeText(itemView.context, R.string.CONVERSATION_DELETED_USER_BANNER, Toast.LENGTH_LONG)
                    .show()
            }
        }

        /**
         * Stores the item first so that click handlers fired later see it, then renders each part
         * of the tile from the same model.
         */
        fun bind(item: PollTileUiModel) {
            this.item = item

            tileHeaderRenderer.render(item)
            bubbleTextRenderer.render(item.bubbleText)
            interactionRenderer.render(item.interactions)
            restrictionRenderer.render(item)
            optionRendered.render(item)
            timestampRenderer.render(item)
            answersRenderer.render(item)
            bodyRenderer.render(item)
            avatarRenderer.render(item)
            pinnerRenderer.render(item)
            // Runs after pinnerRenderer.render, so the hidden more icon is applied last on every
            // bind of a poll tile.
            pinnerRenderer.isMoreIconVisible(false)

            renderTitle(item.title)
        }

        /**
         * A blank title hides the view, so a title of three spaces is set as text but not shown; a
         * title like "Lunch?" makes the view visible.
         */
        private fun renderTitle(title: String) {
            messageTitleTextView.text = title
            ViewUtils.setVisible(messageTitleTextView, title.isNotBlank())
        }
    }
}
