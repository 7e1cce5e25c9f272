/*
 * Binds comment rows in a RecyclerView: the delegate accepts any CommentUiModel, inflates
 * RowItemCommentBinding and hands each item to its ViewHolder. Each holder builds one set of
 * renderers over its own views when it is created and reuses them on every bind. bind calls those
 * renderers in a fixed order, then fills in replies, reactions and the header line itself. Click
 * listeners are wired once in init and read the holder's current item at click time, so they act
 * on whatever item was bound last.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.vallelix.controller.adapter.delegates.renderers.AttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.DeletableRenderer
import com.vallelix.controller.adapter.delegates.renderers.OptionsRenderer
import com.vallelix.controller.adapter.delegates.renderers.SeeTranslationRenderer
import com.vallelix.controller.adapter.delegates.renderers.TimestampRenderer
import com.vallelix.controller.adapter.delegates.renderers.TranslationRenderer
import com.vallelix.controller.adapter.delegates.renderers.UserAuthorAvatarRenderer
import com.vallelix.extensions.getInflater
import com.vallelix.extensions.setVisible
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.CommentUiModel
import com.vallelix.ui.models.HasOptions
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.Reactable
import com.vallelix.ui.models.UpdateTileUiModel
import com.vallelix.util.DateUtil
import com.vallelix.util.NetworkColors

import io.noties.markwon.Markwon

import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.RowItemCommentBinding

/**
 * Most callbacks default to no-op lambdas, so callers pass only the ones they handle;
 * reactionsPopUpListener, markWon, translationVisibilityEnabled and isLowDataModeEnabled have no
 * default and must always be supplied.
 */
class CommentDelegate(
    private val context: Context,
    private val dateUtil: DateUtil,
    private val messageOptionsClickListener: (HasOptions) -> Unit = {},
    private val userClickListener: (String) -> Unit = {},
    private val reactionClickListener: (Reactable, ReactableModel.ReactionType, Boolean) -> Unit = { _, _, _ -> },
    private val reactionsPopUpListener: () -> Unit,
    private val likersClickListener: (Reactable) -> Unit = {},
    private val repliesClickListener: (CommentUiModel) -> Unit = {},
    private val attachmentClickListener: (AttachmentUiModel) -> Unit = {},
    private val sliderAttachmentClickListener: (AttachmentUiModel.Slider, Int) -> Unit = { _, _ -> },
    private val showMoreClickListener: (Message) -> Unit = {},
    private val urlClickListener: (String) -> Unit = {},
    private val attachmentOptionsClickListener: (AttachmentUiModel.File) -> Unit = {},
    private val sliderSwipeListener: () -> Unit = {},
    private val horizontalMarginPxOverride: Int? = null,
    private val markWon: Markwon,
    private val commentsOnCommentsEnabled: Boolean = false,
    private val separateCommentsAndReaction: Boolean = false,
    private val seeTranslationClickListener: (Message) -> Unit = {},
    private val seeOriginalClickListener: (Message) -> Unit = {},
    private val translationVisibilityEnabled: Boolean,
    private val isLowDataModeEnabled: Boolean,
) : AdapterDelegate<CommentUiModel, CommentDelegate.ViewHolder> {

    // The view type is the hash code of the UpdateTileUiModel class object, not of CommentUiModel,
    // while isForViewType matches on CommentUiModel.
    override fun getViewType(): Int {
        return UpdateTileUiModel::class.java.hashCode()
    }

    override fun isForViewType(item: Any, position: Int): Boolean {
        return item is CommentUiModel
    }

    // attachToParent is false because RecyclerView attaches the row itself; passing parent still
    // lets the inflated root take its layout params.
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(RowItemCommentBinding.inflate(context.getInflater(), parent, false))
    }

    override fun onBindViewHolder(item: CommentUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    // Inner class so the renderers and listeners can read the delegate's constructor callbacks and
    // flags directly.
    inner class ViewHolder(private val binding: RowItemCommentBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Set at the start of bind; any click listener from init that fires before the first bind
         * throws UninitializedPropertyAccessException.
         */
        lateinit var item: CommentUiModel

        private val translationViewBinding = binding.translationLayout

        private val avatarRenderer = UserAuthorAvatarRenderer<CommentUiModel>(
            contentContainer = itemView,
            avatarImageView = binding.messageAvatarImageView,
            authorNameView = binding.messageHeaderTextView
        )

        private val optionRendered = OptionsRenderer(binding.headerOptionsCompatImageButton)

        private val translationRenderer = TranslationRenderer(
            translationLayout = translationViewBinding.translationLayout,
            messageBodyText = binding.messageBodyView.messageBodyText,
            translationBodyHtmlTextView = translationViewBinding.bodyInclude.translationBodyHtmlTextView,
            translationTitleTextView = translationViewBinding.bodyInclude.translationTitleTextView,
            seeTranslationsView = binding.seeTranslationLayout.root,
            seeOriginalView = binding.translationLayout.seeOriginalLayout.root,
            seeOriginalClickListener = seeOriginalClickListener,
            translationVisibilityEnabled = translationVisibilityEnabled
        )

        private val bodyRenderer = BodyRenderer(
            messageBody = binding.messageBodyView.messageBodyText,
            readMore = binding.messageReadMoreText,
            onUserClick = userClickListener,
            onUrlClick = urlClickListener,
            markwon = markWon
        )

        private val seeTranslationRenderer = SeeTranslationRenderer(
            seeTranslationsView = binding.seeTranslationLayout.root,
            seeTranslationClickListener = seeTranslationClickListener,
            translationVisibilityEnabled = translationVisibilityEnabled
        )

        private val deletableRenderer = DeletableRenderer(
            messageLikeButtonsLayout = binding.containerLikeButton,
            reactionsCountTextView = binding.txtReactionsCount,
            messageEmbedLayout = binding.messageEmbedLayout,
            readMoreTextView = binding.messageReadMoreText,
            bodyTextView = binding.messageBodyView.messageBodyText,
        )

        private val timestampRenderer = TimestampRenderer(
            timestampView = binding.txtMessageTimestamp,
            isEditedTextView = binding.txtEditedLabel,
            isEditedDividerTextView = binding.txtEditedDivider,
            lockedIndicator = itemView.findViewById(R.id.messageTimestampImageView),
            isEndedDividerTextView = itemView.findViewById(R.id.isEndedDividerTextView),
            isEndedTextView = itemView.findViewById(R.id.isEndedTextView),
            dateUtil = dateUtil
        )

        /**
         * The cast needs the row's root view to be a ViewGroup, or creating the holder throws
         * ClassCastException.
         */
        private val attachmentRenderer = AttachmentRenderer(
            layout = itemView as ViewGroup,
            messageEmbedLayout = binding.messageEmbedLayout,
            shouldDisplaySmallImage = true,
            attachmentClickListener = attachmentClickListener,
            sliderAttachmentClickListener = sliderAttachmentClickListener,
            attachmentOptionsClickListener = attachmentOptionsClickListener,
            sliderSwipeListener = sliderSwipeListener,
            isLowDataModeEnabled = isLowDataModeEnabled
        )

        private fun navigateToAuthor() {
            // A comment with no author id ignores avatar and name taps instead of calling
            // userClickListener with null.
            val authorEid = item.authorEid ?: return
            userClickListener.invoke(authorEid)
        }

        /**
         * Storing item first matters because the init listeners read this.item when clicked. Body,
         * attachments and likes render only for comments that are not deleted. Those views keep
         * whatever values a recycled holder last gave them unless deletableRenderer changes them.
         */
        fun bind(item: CommentUiModel) {
            this.item = item
            optionRendered.render(item)
            timestampRenderer.render(item)
            deletableRenderer.render(item)
            if (item.isDeleted.not()) {
                bodyRenderer.render(item)
                attachmentRenderer.render(item)
                renderLikes(item)
            }
            seeTranslationRenderer.render(item)
            translationRenderer.render(item)
            avatarRenderer.render(item)
            // renderTileHeader runs after avatarRenderer, which also receives
            // messageHeaderTextView, so the header text set here replaces anything that renderer
            // wrote there.
            renderReplies(item)
            renderTileHeader(item)
        }

        private fun renderReplies(model: CommentUiModel) {
            // Unlike the init listeners, these lambdas capture model from this bind, and they are
            // set again on every bind, so a recycled row never points at an older comment.
            binding.containerReplyButton.setOnClickListener { repliesClickListener.invoke(model) }
            // When the flag is off, a listener set on the whole row during an earlier bind is not
            // cleared here.
            if (commentsOnCommentsEnabled) {
                binding.commentRowContainer.setOnClickListener { repliesClickListener.invoke(model) }
            }
            // numReplies is turned into a String so setText shows the number rather than treating
            // it as a string resource id. A count of 0 is still written but hidden.
            binding.txtReplyCount.setText(model.numReplies.toString())
            binding.txtReplyCount.setVisible(model.numReplies > 0)
            // Deleted or locked comments keep the reply button only while they have replies.
            // Example: with the flag on and the parent present, a deleted comment with 2 replies
            // shows the button, but a locked comment with 0 replies hides it. A deleted parent
            // hides it in every case.
            val isVisible = commentsOnCommentsEnabled && (model.isParentCommentDeleted.not()) &&
                (model.isDeleted.not() || model.numReplies > 0) &&
                (model.isLocked.not() || model.numReplies > 0)
            binding.containerReplyButton.setVisibility(if (isVisible) View.VISIBLE else View.GONE)
        }

        private fun renderLikes(model: CommentUiModel) {
            // Only in separated mode does a reaction restriction hide the like button. Example:
            // unlocked with isReactionDisabled true gives visible when separateCommentsAndReaction
            // is false, and gone when it is true.
            val containerLikeButtonVisible = if (separateCommentsAndReaction) {
                model.isLocked.not() && (!model.restrictionState.isReactionDisabled)
            } else {
                model.isLocked.not()
            }
            binding.containerLikeButton.setVisible(containerLikeButtonVisible)
            binding.btnReactionComment.setSelected(model.reactions.isReacted)
            binding.txtLikeLabel.setVisible(model.reactions.isReacted)
            binding.btnReactionComment.setReaction(
                isReacted = model.reactions.isReacted,
                reactionType = model.reactions.reactionType
            )
            // A null count yields empty text and a hidden view, so a stale count from a recycled
            // row never stays on screen.
            binding.txtReactionsCount.text = model.reactions.count ?: ""
            binding.txtReactionsCount.setVisible(model.reactions.count != null)

            val reactions = model.reactions
            binding.imgReactionLike.setVisible(reactions.likeCount > 0)
            binding.imgReactionLove.setVisible(reactions.loveCount > 0)
            binding.imgReactionCelebrate.setVisible(reactions.celebrateCount > 0)
            binding.imgReactionLaugh.setVisible(reactions.laughCount > 0)
            binding.imgReactionSurprised.setVisible(reactions.surprisedCount > 0)
            binding.imgReactionSad.setVisible(reactions.sadCount > 0)

            // The summary strip shows when any of the six per-type counts is positive. Example:
            // likeCount 0 and sadCount 1 shows only the sad icon and keeps the strip visible.
            binding.containerReactions.setVisibility(
                if (
                    reactions.likeCount > 0 || reactions.loveCount > 0 || reactions.celebrateCount > 0 || reactions.laughCount > 0 ||
                    reactions.surprisedCount > 0 || reactions.sadCount > 0
                ) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            )
        }

        private fun renderTileHeader(model: CommentUiModel) {
            // A failed post replaces the author line entirely with the failure string, bolded over
            // its full length.
            if (model.isPostingFailed) {
                val failedText = context.resources.getString(R.string.POST_MESSAGE_TEXT_FAILED)
                val spannable = SpannableString(failedText)
                spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, 0)
                binding.messageHeaderTextView.text = spannable
            } else {
                // Only a non-empty pronoun is appended, so null and "" both leave the plain author
                // name.
                val value = if (model.pronoun.isNullOrEmpty()) {
                    model.authorName
                } else {
                    "${model.authorName} (${model.pronoun})"
                }
                val spannable = SpannableString(value).apply {
                    // The grey span starts at the end of the author name and covers only the
                    // appended part. Example: "Ann" with "she" gives "Ann (she)", so characters 3
                    // to 9, " (she)", are tinted. Without a pronoun the range is empty and nothing
                    // is tinted.
                    setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.message_secondary_text_color)),
                        model.authorName.length,
                        value.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
                binding.messageHeaderTextView.text = spannable
            }
        }

        init {
            // These listeners are attached once per holder and read this.item at click time rather
            // than capturing a model.
            binding.messageReadMoreText.setOnClickListener { showMoreClickListener.invoke(this.item) }
            binding.btnReactionComment.setReactionsClickListener { reactionType, isChecked ->
                reactionClickListener.invoke(this@ViewHolder.item, reactionType, isChecked)
            }
            binding.btnReactionComment.setReactionsPopupListener {
                reactionsPopUpListener.invoke()
            }
            binding.containerReactions.setOnClickListener { likersClickListener.invoke(this.item) }
            binding.messageAvatarImageView.setOnClickListener { navigateToAuthor() }

            binding.headerOptionsCompatImageButton.setOnClickListener {
                messageOptionsClickListener.invoke(item)
            }

            // The link color is read when the holder is created, so holders that already exist
            // keep the color they started with.
            val themeColors = NetworkColors.getInstance()
            binding.messageHeaderTextView.setOnClickListener { navigateToAuthor() }
            // LinkMovementMethod makes clickable spans in the header respond to taps alongside the
            // header's own click listener.
            binding.messageHeaderTextView.movementMethod = LinkMovementMethod.getInstance()
            binding.messageReadMoreText.setTextColor(themeColors.getNetworkLinkColor())

            // The override sets equal left and right padding on the row container and keeps its
            // existing top and bottom padding. When it is null, the layout's own padding stays.
            horizontalMarginPxOverride?.let { hPx ->
                with(binding.commentRowContainer) {
                    setPadding(hPx, paddingTop, hPx, paddingBottom)
                }
            }
        }
    }
}
