/*
 * Shows the comments on one item, or the replies under one comment when a parent comment id is
 * given, in a RecyclerView driven by CommentsListViewModel. When the view is created, the fragment
 * injects its dependencies, builds the view model and starts a coroutine that adds a
 * CommentDelegate to the adapter on every feature-toggle emission. It then wires the load-more
 * label, registers itself as the state observer and calls init. Taps from the delegate and from
 * the message options sheet either call view model methods or start activities. Results come back
 * as CommentsListState fields that onChanged reads with get(state).
 */
package com.vallelix.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.CommentDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.makeSnackbar
import com.vallelix.extensions.sendEventWithContentType
import com.vallelix.extensions.sendOpenImageEvent
import com.vallelix.extensions.setVisible
import com.vallelix.extensions.startActivityOrInform
import com.vallelix.feature.compose.message.ComposeMessageActivity
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.filepreview.AttachmentFileOptionsFragment
import com.vallelix.feature.options.message.MessageOptionsFragment
import com.vallelix.feature.options.message.MessageOptionsFragment.ActionsListener
import com.vallelix.feature.reactions.ReactionsActivity
import com.vallelix.feature.threads.ThreadsDetailActivity
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.OptionType
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.activities.EditHistoryActivity
import com.vallelix.ui.activities.VideoActivity
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.CommentUiModel
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.Reactable
import com.vallelix.ui.navigation.toIntent
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.DateUtil
import com.vallelix.util.Logger
import com.vallelix.util.PermissionUtil
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.argument
import com.vallelix.util.argumentOrNull
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.ViewLifecycleAwareDelegate
import com.vallelix.viewmodel.comments.CommentsListState
import com.vallelix.viewmodel.comments.CommentsListViewModel
import dagger.android.support.AndroidSupportInjection
import io.noties.markwon.Markwon
import javax.inject.Inject
import kotlinx.coroutines.launch
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentCommentsListBinding

/**
 * Implementing Observer and ActionsListener lets the fragment pass itself to observeUiState and to
 * MessageOptionsFragment.setListener, so state updates arrive in onChanged and chosen options
 * arrive in applyMessageAction.
 */
class CommentsListFragment : Fragment(), Observer<CommentsListState>, ActionsListener {

    companion object {
        private val TAG = CommentsListFragment::class.java.simpleName

        /**
         * Builds a list of top-level comments: parentCommentEid is stored as null, so the
         * load-more label uses the timeline text and the view model calls receive a null parent
         * comment.
         */
        fun newInstance(
            networkEid: String,
            parentEid: String,
            itemHorizontalMarginPx: Int? = null
        ): CommentsListFragment = CommentsListFragment().apply {
            this.networkEid = networkEid
            this.parentEid = parentEid
            this.parentCommentEid = null
            this.itemHorizontalMarginPx = itemHorizontalMarginPx
        }

        /**
         * Builds a list of replies under parentCommentEid; the non-null id selects the replies
         * load-more text and is passed to init, loadMore and translate.
         */
        fun newThreadInstance(
            networkEid: String,
            parentEid: String,
            parentCommentEid: String,
            itemHorizontalMarginPx: Int? = null
        ): CommentsListFragment = CommentsListFragment().apply {
            this.networkEid = networkEid
            this.parentEid = parentEid
            this.parentCommentEid = parentCommentEid
            this.itemHorizontalMarginPx = itemHorizontalMarginPx
        }
    }

    @Inject lateinit var dateUtil: DateUtil
    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject lateinit var analytics: AnalyticsWrapper
    @Inject lateinit var markwon: Markwon
    @Inject lateinit var featureToggleRepository: FeatureToggleRepositoryCo
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils
    /**
     * Copied from the latest state in onChanged; while it is true, load-more taps send no request.
     */
    private var isLoading = false
    /**
     * Assigned in onViewCreated; any listener or method that reaches it before then throws because
     * it is lateinit.
     */
    private lateinit var viewModel: CommentsListViewModel

    /**
     * The argument values are set only through the two factory functions, since every setter is
     * private.
     */
    internal var networkEid by argument<String>()
        private set
    internal var parentEid by argument<String>()
        private set
    internal var parentCommentEid by argumentOrNull<String>()
        private set
    /**
     * Passed to CommentDelegate as horizontalMarginPxOverride; it stays null when the caller gives
     * no margin.
     */
    internal var itemHorizontalMarginPx by argumentOrNull<Int>()
        private set

    internal val adapter: DelegatableAdapter by ViewLifecycleAwareDelegate { DelegatableAdapter() }
    /**
     * The binding is created from FragmentCommentsListBinding::inflate, and onCreateView returns
     * its root.
     */
    private val binding by ViewBindingDelegate(FragmentCommentsListBinding::inflate)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection runs here instead of earlier, so the @Inject fields are not usable before
        // onViewCreated. It must come before the next line, which reads viewModelFactory.
        AndroidSupportInjection.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory)[CommentsListViewModel::class.java]
        setupCommentListFragment()
    }

    private fun setupCommentListFragment() {
        // launch returns at once, so the recycler setup below runs before any toggles arrive. The
        // collect keeps running while the view lifecycle scope is active.
        viewLifecycleOwner.lifecycleScope.launch {
            featureToggleRepository.combinedTogglesFlow.collect { toggles ->
                val commentsOnComments = toggles.commentsOnComments
                val separateCommentsAndReaction = toggles.separateCommentsAndReaction
                val isTranslationVisibilityEnabled = toggles.isTranslationVisibilityEnabled

                // A new CommentDelegate is added on every toggle emission, and the low-data flag
                // is read again each time. In the reaction listener, type.takeIf { isChecked }
                // sends the tapped type when it is checked and null when it is unchecked. For
                // example, unchecking a like calls likeUnlikeMessage with null.
                adapter.addDelegate(
                    CommentDelegate(
                        requireContext(),
                        dateUtil,
                        messageOptionsClickListener = { message -> handleMessageOptions(message) },
                        userClickListener = { authorEid -> viewModel.onAvatarPress(networkEid, authorEid) },
                        reactionClickListener = { reactable, type, isChecked ->
                            viewModel.likeUnlikeMessage(networkEid, reactable.eid, type.takeIf { isChecked })
                        },
                        reactionsPopUpListener = {},
                        likersClickListener = { reactable -> navigateToLikersScreen(reactable) },
                        repliesClickListener = { comment -> navigateToThreadsActivity(comment.eid) },
                        attachmentClickListener = { attachment -> handleAttachmentClick(attachment) },
                        sliderAttachmentClickListener = { slider, index -> navigateToSliderScreen(slider, index) },
                        attachmentOptionsClickListener = { file -> handleAttachmentOptionClick(file) },
                        horizontalMarginPxOverride = itemHorizontalMarginPx,
                        markWon = markwon,
                        commentsOnCommentsEnabled = commentsOnComments,
                        separateCommentsAndReaction = separateCommentsAndReaction,
                        seeTranslationClickListener = { message ->
                            viewModel.translate(networkEid, parentEid, message.eid, parentCommentEid)
                            analytics.sendEventWithContentType("Translate content", "Comment")
                        },
                        seeOriginalClickListener = { message ->
                            viewModel.removeTranslation(parentEid, message.eid)
                            analytics.sendEventWithContentType("Show original content", "Comment")
                        },
                        translationVisibilityEnabled = isTranslationVisibilityEnabled,
                        isLowDataModeEnabled = sharedStorageUtils.isLowDataModeEnabled()
                    )
                )
            }
        }

        // The layout manager is attached before the adapter so the recycler can lay out rows as
        // soon as items exist.
        binding.commentsRecycler.layoutManager = LinearLayoutManager(requireContext())
        binding.commentsRecycler.adapter = adapter
        // A null parentCommentEid means top-level comments and uses the timeline load-more text.
        // Otherwise the replies text is used.
        binding.commentsLoadMoreTextView.text =
            getText(if (parentCommentEid == null) R.string.TIMELINE_CELL_LOAD_MORE else R.string.REPLIES_LOAD_MORE)

        binding.commentsLoadMoreTextView.setOnClickListener {
            if (isLoading) return@setOnClickListener

            // The current item count is the offset. With 20 comments shown, the request is
            // loadMore(..., 20), and the next page starts after the items already present.
            viewModel.loadMore(networkEid, parentEid, parentCommentEid, adapter.items.size)
        }

        // The observer is registered against viewLifecycleOwner, and init is called after it so
        // the states that init produces reach onChanged.
        viewModel.observeUiState(viewLifecycleOwner, this)
        viewModel.init(networkEid, parentEid, parentCommentEid)
    }

    fun scrollToBottom() {
        // Scrolls to the last adapter position. It reads the view binding, so call it only while
        // the fragment's view exists.
        binding.commentsRecycler.smoothScrollToPosition(adapter.itemCount - 1)
    }

    override fun onChanged(state: CommentsListState) {
        // The flag is updated before anything else, so the load-more guard matches this state.
        isLoading = state.isLoading

        // The diff compares the adapter's current items with the new list, so only changed rows
        // are rebound.
        adapter.setItemsWithDiffs(state.comments, CommonDiffUtilCallback(adapter.items, state.comments))
        // The load-more label and its divider are shown only when comments are visible and more
        // pages exist. If either flag is false, both are hidden.
        binding.commentsLoadMoreTextView.setVisible(state.showComments && state.hasMore)
        binding.loadMoreCommentsDividerView.root.setVisible(state.showComments && state.hasMore)

        // Each event field is read through get(state), and the action runs only when that read
        // returns a value.
        state.navigateToEditComment.get(state)?.let { data ->
            navigateToEditCommentActivity(data.commentEid, data.composeTitle, data.isMentioningEnabled)
        }
        state.navigateToAuthor.get(state)?.let { navigateToUserScreen(it) }
        // For an anonymized author, the user sees a toast instead of being taken to a profile.
        state.blockNavigateToAnonymizedAuthor.get(state)?.let {
            Toast.makeText(requireContext(), R.string.CONVERSATION_DELETED_USER_BANNER, Toast.LENGTH_SHORT).show()
        }
        state.error.get(state)?.let { ErrorHandler.handleError(requireActivity(), it) }
        state.showSnackbar.get(state)?.let { requireActivity().makeSnackbar(it, Snackbar.LENGTH_LONG).show() }
        // Both dividers are hidden when the comment list is empty.
        binding.commentsDividerTop.root.setVisible(!state.comments.isEmpty())
        binding.commentsDividerBottom.root.setVisible(!state.comments.isEmpty())
        // toIntent can return null; in that case nothing is started.
        state.navigateTo.get(state)?.let { navigateTo ->
            navigateTo.toIntent(requireContext(), networkEid)?.let {
                requireContext().startActivityOrInform(it)
            }
        }
        // activity is passed as-is and may be null here, unlike the requireActivity calls above.
        state.askForStoragePermission.get(state)?.let { PermissionUtil.ensureStoragePermission(activity) }
    }

    /**
     * Maps the option chosen in MessageOptionsFragment to a view model call or an activity.
     * REPORT_USER, BLOCK_MESSAGE and BLOCK_USER run only when authorEid is present, even though
     * BLOCK_MESSAGE passes only the message id. Any other option type is logged as a warning.
     */
    override fun applyMessageAction(actionData: ActionsListener.ActionData) {
        when (actionData.optionType) {
            OptionType.DELETE -> viewModel.deleteComment(networkEid, actionData.messageEid)
            OptionType.EDIT -> viewModel.onEditComment(parentEid, actionData.messageEid)
            OptionType.EDIT_HISTORY -> startActivity(EditHistoryActivity.getIntent(requireContext(), networkEid, actionData.messageEid))
            OptionType.TRANSLATE -> viewModel.translate(networkEid, parentEid, actionData.messageEid, parentCommentEid)
            OptionType.REMOVE_TRANSLATION -> viewModel.removeTranslation(parentEid, actionData.messageEid)
            OptionType.REPORT_MESSAGE -> viewModel.reportMessage(networkEid, actionData.messageEid)
            OptionType.REPORT_USER -> actionData.authorEid?.let { viewModel.reportUser(networkEid, it) }
            OptionType.BLOCK_MESSAGE -> actionData.authorEid?.let { viewModel.blockMessage(networkEid, actionData.messageEid) }
            OptionType.BLOCK_USER -> actionData.authorEid?.let { viewModel.blockUser(networkEid, it) }
            else -> Logger.reportWarning(TAG, "not implemented: ${actionData.optionType}")
        }
    }

    /**
     * Reloads starting at offset 0, unlike the load-more tap, which uses the current item count.
     */
    fun onRefresh() {
        viewModel.loadMore(networkEid, parentEid, parentCommentEid, 0)
    }

    /**
     * Callback contract for a reply tap on a CommentUiModel.
     */
    interface ReplyButtonListener {
        fun onReplyButtonClicked(comment: CommentUiModel)
    }

    /**
     * This fragment is set as the sheet's listener, so the chosen option returns through
     * applyMessageAction. The sheet is shown only while the fragment is added, because
     * parentFragmentManager requires attachment.
     */
    internal fun handleMessageOptions(message: Message) {
        val optionsFragment = MessageOptionsFragment.newInstance(message.eid, message.type.type).apply {
            setListener(this@CommentsListFragment)
        }
        if (isAdded) {
            optionsFragment.show(parentFragmentManager, MessageOptionsFragment.TAG)
        }
    }

    private fun navigateToUserScreen(authorEid: String) {
        startActivity(UserActivity.getStartIntent(requireContext(), networkEid, authorEid))
    }

    /**
     * Opens the reactions screen with the six per-type counts taken from the reactable, labelled
     * as "Comment" content.
     */
    internal fun navigateToLikersScreen(reactable: Reactable) {
        requireContext().startActivity(
            ReactionsActivity.getReactionsIntent(
                requireContext(),
                networkEid,
                reactable.eid,
                ReactionsActivity.ReactionsCount(
                    reactable.reactions.likeCount,
                    reactable.reactions.loveCount,
                    reactable.reactions.celebrateCount,
                    reactable.reactions.laughCount,
                    reactable.reactions.surprisedCount,
                    reactable.reactions.sadCount
                ),
                "Comment"
            )
        )
    }

    /**
     * Starts the compose screen in edit mode with the title and mentioning flag that the view
     * model put into the state.
     */
    private fun navigateToEditCommentActivity(commentEid: String, composeTitle: String, isMentioningEnabled: Boolean) {
        startActivity(
            ComposeMessageActivity.editCommentIntent(
                requireContext(),
                networkEid,
                commentEid,
                composeTitle,
                isMentioningEnabled
            )
        )
    }

    /**
     * Opens the thread for the tapped comment and keeps this list's parentEid as the thread's
     * parent.
     */
    internal fun navigateToThreadsActivity(commentEid: String) {
        startActivity(ThreadsDetailActivity.getStartIntent(
            requireContext(),
            networkEid,
            commentEid,
            parentEid,
            false
        ))
    }

    internal fun handleAttachmentOptionClick(file: AttachmentUiModel.File) {
        val url = file.fileUrl
        // A null or empty URL leaves the options sheet unopened, with no message to the user.
        if (url.isNullOrEmpty()) return

        val filePreviewFragment = AttachmentFileOptionsFragment.newInstance(file.fileName, url, file.mimeType)
        filePreviewFragment.show(parentFragmentManager, AttachmentFileOptionsFragment.TAG)
    }

    /**
     * Images open full screen and send an open-image analytics event. Files are previewed only
     * when ensureStoragePermission returns true. Videos without an HLS source do nothing, and URLs
     * open through ACTION_VIEW. Slider taps are handled by navigateToSliderScreen instead.
     */
    internal fun handleAttachmentClick(model: AttachmentUiModel) {
        when (model) {
            is AttachmentUiModel.Image -> {
                startActivity(
                    FullscreenImageActivity.getStartIntent(
                        requireContext(),
                        model.url,
                        model.name,
                        MessageModel.Type.COMMENT
                    )
                )
                analytics.sendOpenImageEvent(MessageModel.Type.COMMENT)
            }
            is AttachmentUiModel.File -> {
                if (PermissionUtil.ensureStoragePermission(requireActivity())) {
                    viewModel.previewFile(networkEid, model)
                }
            }
            is AttachmentUiModel.Video -> {
                val hls = model.hls ?: return
                startActivity(VideoActivity.getStartIntentForHls(requireContext(), hls, model.url, model.name))
            }
            is AttachmentUiModel.Url -> {
                startActivityOrInform(Intent(Intent.ACTION_VIEW, Uri.parse(model.url)))
            }
            is AttachmentUiModel.Slider -> {}
        }
    }

    /**
     * The URLs and names are mapped in the same order so each index refers to the same attachment.
     * position picks the image shown first; for example, 2 opens on the third attachment.
     */
    internal fun navigateToSliderScreen(slider: AttachmentUiModel.Slider, position: Int) {
        val urls = slider.attachments.map { it.url }
        val names = slider.attachments.map { it.name }
        startActivity(FullscreenImageActivity.getStartIntent(requireContext(), position, urls, names, MessageModel.Type.COMMENT))
    }
}
