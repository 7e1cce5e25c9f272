/*
 * Renders a scrollable feed of event, news, update, app-update and poll tiles, either for the
 * whole network or, when built by a companion factory, for one group or one user. onViewCreated
 * injects dependencies, reads the stored network id and fetches activity-scoped view models, while
 * a coroutine reads the feature toggles once and then wires the list and starts the
 * TimelineViewModel. Every TimelineState that follows comes back through onChanged, which fills
 * the adapter, picks the visible layout, pushes toolbar and FAB configuration to the host activity
 * and runs one-shot navigation, snackbar and error events. Tile delegates built in setupAdapter
 * route taps back here, where they become view model calls or activity launches. Three banners
 * share one observer and a fixed visibility priority.
 */
package com.vallelix.ui.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.AppUpdateTileDelegate
import com.vallelix.controller.adapter.delegates.EventTileDelegate
import com.vallelix.controller.adapter.delegates.GroupMembershipDelegate
import com.vallelix.controller.adapter.delegates.NewsTileDelegate
import com.vallelix.controller.adapter.delegates.PollTileDelegate
import com.vallelix.controller.adapter.delegates.UpdateTileDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.navigateSafe
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.startActivityOrInform
import com.vallelix.extensions.sendAnalyticsForReaction
import com.vallelix.extensions.sendAnalyticsForSeeReactions
import com.vallelix.extensions.sendAnalyticsForCheckReactorsEvent
import com.vallelix.extensions.sendAnalyticsForCheckReactorsNews
import com.vallelix.extensions.sendAnalyticsForCheckReactorsUpdate
import com.vallelix.extensions.sendAnalyticsForCheckReactorsPoll
import com.vallelix.extensions.sendEventWithContentType
import com.vallelix.extensions.sendOpenImageEvent
import com.vallelix.extensions.sendSwipeImageEvent
import com.vallelix.extensions.toUri
import com.vallelix.extensions.visible
import com.vallelix.feature.compose.event.ComposeEventActivity
import com.vallelix.feature.compose.event.ComposeEventState
import com.vallelix.feature.compose.message.ComposeMessageActivity
import com.vallelix.feature.compose.news.ComposeNewsActivity
import com.vallelix.feature.compose.poll.ComposePollActivity
import com.vallelix.feature.conversations.thread.ConversationThreadActivity
import com.vallelix.feature.event.detail.EventDetailActivity
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.filepreview.AttachmentFileOptionsFragment
import com.vallelix.feature.filepreview.FilePreviewActivity
import com.vallelix.feature.journeys.JourneyBannerViewModel
import com.vallelix.feature.news.detail.NewsDetailActivity
import com.vallelix.feature.options.message.MessageOptionsFragment
import com.vallelix.feature.poll.PollDetailActivity
import com.vallelix.feature.reactions.ReactionsActivity
import com.vallelix.feature.settings.dnd.DndViewModel
import com.vallelix.feature.settings.eventreminders.defaulteventreminder.DefaultEventReminderSettingsActivity
import com.vallelix.feature.settings.eventreminders.eventreminder.EventReminderSettingsDialogFragment
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.MessageModel.Type
import com.vallelix.module.data.model.domain.OptionType
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.activities.ActivityConfigurationReceiver
import com.vallelix.ui.activities.EditHistoryActivity
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.RecipientListActivity
import com.vallelix.ui.activities.SimpleFragmentContainerActionListener
import com.vallelix.ui.activities.UpdateDetailActivity
import com.vallelix.ui.activities.VideoActivity
import com.vallelix.ui.models.Acknowledgeable
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.GroupMembershipTileUiModel
import com.vallelix.ui.models.HasDate
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.Reactable
import com.vallelix.ui.navigation.NavigateToCompose
import com.vallelix.ui.navigation.NavigateToEdit
import com.vallelix.ui.navigation.NavigateToFilePreview
import com.vallelix.ui.navigation.NavigateToRecipients
import com.vallelix.ui.navigation.NavigateToUserFailed
import com.vallelix.ui.navigation.toIntent
import com.vallelix.ui.pinning.PinnedItemsUiModel
import com.vallelix.ui.pinning.PinnedMessagesContainerDelegate
import com.vallelix.ui.renderers.PlatformAnnouncementRenderer
import com.vallelix.ui.state.banners.BannerUiState
import com.vallelix.ui.view.FabAction
import com.vallelix.ui.view.FabState
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.DateUtil
import com.vallelix.util.DialogUtils
import com.vallelix.util.LoadMoreListener
import com.vallelix.util.Logger
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.argumentOrNull
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.ViewLifecycleAwareDelegate
import com.vallelix.viewmodel.delegates.messageactions.ReasonNavigateFailed
import com.vallelix.viewmodel.platformannouncement.PlatformAnnouncementViewModel
import com.vallelix.viewmodel.timeline.TimelineRestriction
import com.vallelix.viewmodel.timeline.TimelineState
import com.vallelix.viewmodel.timeline.TimelineViewModel

import dagger.android.support.AndroidSupportInjection

import io.noties.markwon.Markwon

import javax.inject.Inject

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import nl.vallelix.vallelix.databinding.FragmentTimelineBinding

/**
 * Implements Observer<TimelineState> itself, so onChanged is the one place timeline state is
 * rendered. The other three interfaces let the host activity, the message options sheet and the
 * event reminder dialog call back into this fragment through the overrides below.
 */
class TimelineFragment :
    Fragment(),
    Observer<TimelineState>,
    SimpleFragmentContainerActionListener,
    MessageOptionsFragment.ActionsListener,
    EventReminderSettingsDialogFragment.Listener {

    /**
     * Used with the activity as owner in initViewModel, so every view model fetched through it is
     * shared with the host activity rather than owned by this fragment.
     */
    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var analytics: AnalyticsWrapper

    @Inject
    lateinit var stringProvider: StringProvider

    @Inject
    lateinit var dateUtil: DateUtil

    /**
     * One Markwon instance is handed to the pinned, news, update, app-update and poll delegates
     * for rendering markdown text.
     */
    @Inject
    lateinit var markwon: Markwon

    /**
     * Source of the current network id read in onViewCreated and of the low-data-mode flag given
     * to the update and app-update delegates.
     */
    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    /**
     * Only the first emission of its combined toggle flow is read, so a toggle change takes effect
     * only when the view is created again.
     */
    @Inject
    lateinit var featureToggleRepositoryCo: FeatureToggleRepositoryCo

    /**
     * Assigned in initViewModel; tile actions end up here, called with networkEid and the optional
     * group or user id.
     */
    private lateinit var viewModel: TimelineViewModel
    private lateinit var dndViewModel: DndViewModel
    private lateinit var platformAnnouncementViewModel: PlatformAnnouncementViewModel
    private lateinit var journeyBannerViewModel: JourneyBannerViewModel
    /**
     * Assigned in onViewCreated; if the stored value is null the method returns before anything
     * that reads this field is wired.
     */
    private lateinit var networkEid: String
    /**
     * These three toggles stay false until the coroutine in onViewCreated copies them from the
     * first toggle emission; setupAdapter and the compose and edit intents read them.
     */
    private var timelineFormattingEnabled = false
    private var timelineFormattingMobileEditorEnabled = false
    private var translationVisibilityEnabled = false
    /**
     * Supplied by the host through onUpdateRequired(receiver) and then given each new
     * ActivityConfiguration; while it is null, configurations reach only the bridge view model.
     */
    private var receiver: ActivityConfigurationReceiver? = null
    /**
     * Non-null only when the host activity is a BridgeViewModel; it receives the same
     * configurations as receiver and delivers the activity's FAB clicks.
     */
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null
    /**
     * Set only by the companion factories, each of which sets exactly one of these two; both null
     * means the network-wide timeline.
     */
    private var groupEid: String? by argumentOrNull()
    private var userEid: String? by argumentOrNull()

    /**
     * Decides whether search is offered in the toolbar configuration and whether the
     * platform-announcement and journey banners are observed at all.
     */
    private fun isNetworkTimeline(): Boolean = groupEid == null && userEid == null

    private val binding: FragmentTimelineBinding by ViewBindingDelegate(FragmentTimelineBinding::inflate)

    /**
     * setupAdapter copies the current toggle fields into its delegates, which is why onViewCreated
     * copies the toggles before it calls setupTimeline, the first place the adapter is used.
     */
    private val adapter: DelegatableAdapter by ViewLifecycleAwareDelegate {
        setupAdapter(requireContext())
    }

    /**
     * The listener takes the adapter and a callback that requests the next older page; onChanged
     * keeps its loading flag equal to the state's isLoading.
     */
    private val loadMoreListener: LoadMoreListener by ViewLifecycleAwareDelegate {
        setupLoadMoreListener()
    }

    /**
     * Inflation happens inside the binding delegate, so the inflater and container arguments go
     * unused here.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection happens here, so none of the @Inject fields can be read before the view
        // exists.
        AndroidSupportInjection.inject(this)
        // Without a stored network id the method stops here: no refresh or retry listeners, no
        // view models, no banners and no timeline.
        networkEid = sharedStorageUtils.networkEid ?: return

        // Initialize feature flags
        viewLifecycleOwner.lifecycleScope.launch {
            // Suspends until the toggle flow emits once; the coroutine is tied to the view
            // lifecycle, and setupTimeline runs only after all three toggle fields hold their
            // values.
            val flags = featureToggleRepositoryCo.combinedTogglesFlow.first()
            timelineFormattingEnabled = flags.timelineFormatting
            timelineFormattingMobileEditorEnabled = flags.timelineFormattingMobileEditor
            translationVisibilityEnabled = flags.isTranslationVisibilityEnabled
            setupTimeline()
        }

        // Pull-to-refresh and the retry button both reload the compose options and the first page
        // with the same ids; the spinner is cleared in onChanged once loading ends.
        binding.pullToRefresh.setOnRefreshListener {
            viewModel.loadComposeOptions(networkEid, groupEid, userEid)
            viewModel.loadData(networkEid, groupEid, userEid)
        }
        binding.errorLayout.retryButton.setOnClickListener {
            viewModel.loadComposeOptions(networkEid, groupEid, userEid)
            viewModel.loadData(networkEid, groupEid, userEid)
        }
        initViewModel()

        // Pushes a configuration without a FAB before any state has arrived and starts loading
        // compose options; onChanged replaces it when a state carries a FAB state.
        onUpdateRequired()

        // Clicks on the host activity's FAB reach this fragment through the bridge; a non-null
        // action goes through onFabClicked just as a direct call from the host would.
        fragmentBridgeViewModel?.observeActivityCalls(viewLifecycleOwner) { activityCalls ->
            activityCalls.fabAction.get(activityCalls)?.let { onFabClicked(it) }
        }

        setupBanners()
    }

    /**
     * Observation is registered before initTimeline is asked to start, so onChanged renders from
     * the first state the timeline produces.
     */
    private fun setupTimeline() {
        val linearLayoutManager = LinearLayoutManager(context)
        binding.recyclerView.layoutManager = linearLayoutManager
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addOnScrollListener(loadMoreListener)
        viewModel.observeUiState(viewLifecycleOwner, this)
        viewModel.initTimeline(networkEid, groupEid, userEid)
    }

    /**
     * Pages by date: the cursor is sortedDate of the last adapter item implementing HasDate,
     * scanning from the end so trailing items without a date are skipped. Example: items pinned, A
     * at 10:00, B at 9:00 give olderThan 9:00; with no dated item olderThan is null.
     */
    private fun setupLoadMoreListener(): LoadMoreListener = LoadMoreListener(adapter) {
        val olderThan = adapter.items
            .findLast { it is HasDate }
            ?.run { this as? HasDate }?.sortedDate

        viewModel.loadMore(networkEid, groupEid, userEid, olderThan = olderThan)
    }

    /**
     * Only a successful return from a composer started with COMPOSE_MESSAGE_REQUEST_CODE scrolls
     * the list to the top; results for the detail request codes used in handleMessageClicked and
     * navigateToUpdate are not acted on here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == COMPOSE_MESSAGE_REQUEST_CODE) {
                binding.recyclerView.smoothScrollToPosition(0)
            }
        }
    }

    private fun initViewModel() {
        // With the activity as owner, these instances outlive this fragment's view and are the
        // same objects that other code gets from an activity-owned provider for the same classes.
        val provider = ViewModelProvider(requireActivity(), viewModelsFactory)

        viewModel = provider.get(TimelineViewModel::class.java)
        dndViewModel = provider.get(DndViewModel::class.java)
        platformAnnouncementViewModel = provider.get(PlatformAnnouncementViewModel::class.java)
        journeyBannerViewModel = provider.get(JourneyBannerViewModel::class.java)

        fragmentBridgeViewModel = if (requireActivity() is BridgeViewModel) {
            provider.get(FragmentBridgeViewModel::class.java)
        } else {
            null
        }
    }

    /**
     * Runs for every TimelineState, in this order: load-more flag, list, refresh spinner, host
     * configuration, layout choice, then the one-shot navigation, snackbar, error, poll-animation
     * and duplication events.
     */
    override fun onChanged(uiState: TimelineState) {
        // Mirrors the state's loading flag into the load-more listener before the new items are
        // rendered.
        loadMoreListener.loading = uiState.isLoading
        renderItems(uiState.items, uiState.pinnedItemsUiModel)
        // The spinner can only be turned off here, never on: it stays on while a user-started
        // refresh is loading and drops once isLoading turns false, so refreshing true with
        // isLoading false gives false.
        binding.pullToRefresh.isRefreshing = binding.pullToRefresh.isRefreshing && uiState.isLoading

        // A full configuration is built only when the state carries a FAB state: search is set
        // only on the network timeline with search enabled, and the last flag is true for any
        // restriction other than Unrestricted. The bridge and the receiver get the same object.
        uiState.fabState.get(uiState)?.let { fabState ->
            val configuration = ActivityConfiguration(
                getString(nl.vallelix.spar.R.string.MENU_ITEM_TIMELINE),
                4f,
                fabState,
                false,
                isNetworkTimeline() && uiState.isSearchEnabled,
                uiState.timelineRestriction != TimelineRestriction.Unrestricted,
            )
            fragmentBridgeViewModel?.updateActivityConfiguration(
                nl.vallelix.spar.R.id.timelineScreen,
                configuration,
            )
            receiver?.update(configuration)
        }

        // With an empty list, pinned messages still count as content; otherwise loading wins over
        // a restriction, a restriction over an error, and an error over the plain empty view.
        // Example: no items, no pins, isLoading and isError both true shows LOADING.
        if (uiState.items.isEmpty()) {
            if (uiState.pinnedItemsUiModel?.pinnedMessages?.isNotEmpty() == true) {
                showView(ViewState.CONTENT)
            } else when {
                uiState.isLoading -> {
                    showView(ViewState.LOADING)
                }

                uiState.timelineRestriction != TimelineRestriction.Unrestricted -> {
                    renderEmptyView(ViewState.RESTRICTED, uiState.timelineRestriction)
                }

                uiState.isError -> {
                    showView(ViewState.ERROR)
                }

                else -> {
                    renderEmptyView(ViewState.EMPTY)
                }
            }
        } else {
            showView(ViewState.CONTENT)
        }

        // Dispatches the pending navigation target; the types with their own branch open their
        // screens here, and every other type goes through toIntent.
        uiState.navigateTo.get(uiState)?.let { navigateTo ->
            when (navigateTo) {
                is NavigateToRecipients -> {
                    navigateToRecipientsScreen(navigateTo.messageEid)
                }

                is NavigateToEdit -> {
                    navigateToEditActivity(navigateTo.messageType, navigateTo.messageEid)
                }

                is NavigateToUserFailed -> {
                    // Only the anonymized-user reason gives feedback; any other failure reason
                    // ends without a message.
                    if (navigateTo.reasonNavigateFailed is ReasonNavigateFailed.UserAnonymized) {
                        Toast.makeText(
                            context,
                            nl.vallelix.spar.R.string.CONVERSATION_DELETED_USER_BANNER,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                is NavigateToCompose -> {
                    navigateToComposeActivity(
                        navigateTo.messageType,
                        navigateTo.recipientEid,
                        navigateTo.isSingleRecipient
                    )
                }

                is NavigateToFilePreview -> {
                    startActivity(
                        FilePreviewActivity.getStartIntent(
                            requireContext(),
                            navigateTo.fileUrl,
                            navigateTo.fileName,
                            navigateTo.mimeType,
                            navigateTo.networkEid
                        )
                    )
                }

                else -> {
                    // When toIntent returns null nothing is started.
                    navigateTo
                        .toIntent(requireContext(), networkEid)
                        ?.let { requireContext().startActivityOrInform(it) }
                }
            }
        }

        // Snackbars need a view to attach to, so pin messages and snackbar texts are dropped when
        // the view is gone.
        uiState.pinMessage.get(uiState)?.let { message -> view?.let { Snackbar.make(it, message, Snackbar.LENGTH_SHORT).show() } }
        uiState.error.get(uiState)?.let { error -> ErrorHandler.handleError(requireActivity(), error) }

        // Finds the voted poll among the Message items by eid and hands the new model and that
        // position to the adapter's updateItem, instead of rendering the whole list again.
        uiState.animateVotedPoll.get(uiState)?.let { pollUiModel ->
            val position = adapter.items.indexOfFirst {
                it is Message && it.eid == pollUiModel.eid
            }
            adapter.updateItem(pollUiModel, position, true)
        }

        uiState.showSnackbar.get(uiState)?.let { text ->
            view?.let { Snackbar.make(it, text, Snackbar.LENGTH_SHORT).show() }
        }

        // The dialog's action opens MainActivity through its news intent with the DRAFT argument.
        uiState.showDuplicationInProgress.get(uiState)?.let {
            DialogUtils.showNewsDuplicationInProgressDialog(requireActivity()) {
                val intent = MainActivity.getIntentForNews(requireContext(), "DRAFT")
                startActivity(intent)
            }
        }
    }

    /**
     * Fills the shared empty layout's title and description before showing it. For RESTRICTED only
     * the blocked-external-user and anonymized-profile restrictions set texts; any other
     * restriction keeps the texts already there. ERROR, LOADING and CONTENT go straight to
     * showView.
     */
    private fun renderEmptyView(state: ViewState, restriction: TimelineRestriction? = null) = when (state) {
        ViewState.EMPTY -> {
            binding.emptyLayout.emptyTitleTextView.text = getString(nl.vallelix.spar.R.string.NO_DATA_TITLE)
            binding.emptyLayout.emptyDescriptionTextView.text = getString(nl.vallelix.spar.R.string.TIMELINE_EMPTY_TEXT)
            showView(state)
        }

        ViewState.RESTRICTED -> {
            if (restriction == TimelineRestriction.BlockedForExternalUser) {
                binding.emptyLayout.emptyTitleTextView.text = getString(nl.vallelix.spar.R.string.PROFILE_NO_ACCESS_TITLE)
                binding.emptyLayout.emptyDescriptionTextView.text = getString(nl.vallelix.spar.R.string.PROFILE_NO_ACCESS_TEXT)
            } else if (restriction == TimelineRestriction.AnonymizedProfile) {
                binding.emptyLayout.emptyTitleTextView.text =
                    getString(nl.vallelix.spar.R.string.PROFILE_NO_ACCESS_ANONYMIZED_USER_TITLE)
                binding.emptyLayout.emptyDescriptionTextView.text =
                    getString(nl.vallelix.spar.R.string.PROFILE_NO_ACCESS_ANONYMIZED_USER_TEXT)
            }
            showView(state)
        }

        else -> showView(state)
    }

    /**
     * The pinned container, when present, is always the first adapter item, ahead of the timeline
     * messages; the adapter diffs the old list against the new one through CommonDiffUtilCallback.
     */
    private fun renderItems(list: List<Message>, pinnedItems: PinnedItemsUiModel?) {
        // Read before setItemsWithDiffs so it reflects the old list; it is null when the current
        // first item is not a Message.
        val currentFirst = adapter.items.firstOrNull() as? Message
        val updatedFirst = list.firstOrNull()
        val updatedList = listOfNotNull(pinnedItems) + list
        adapter.setItemsWithDiffs(updatedList, CommonDiffUtilCallback(adapter.items, updatedList))

        // Scroll to the top only when a new first item arrived and the top item is still mostly visible
        if (
            currentFirst != updatedFirst &&
            (binding.recyclerView.layoutManager as LinearLayoutManager)
                .findFirstVisibleItemPosition() == 0 &&
            binding.recyclerView.layoutManager?.findViewByPosition(0).let {
                // Example: a first row 200 px tall with top -80 is more than half visible, since
                // 80 is below 100, and the list jumps to the top; with top -120 it stays put, as
                // it does whenever the first visible position is not 0.
                it != null && it.top <= 0 && -it.top < it.height / 2
            }
        ) {
            binding.recyclerView.scrollToPosition(0)
        }
    }

    /**
     * The host hands over its receiver here; it is stored so later configurations from onChanged
     * also reach it, and the default configuration is pushed right away.
     */
    override fun onUpdateRequired(receiver: ActivityConfigurationReceiver) {
        this.receiver = receiver
        onUpdateRequired()
    }

    /**
     * Resets the host to the timeline title with FabState.NONE and reloads compose options. It
     * reads networkEid and viewModel, so it relies on onViewCreated having assigned both.
     */
    private fun onUpdateRequired() {
        val configuration = ActivityConfiguration(
            getString(nl.vallelix.spar.R.string.MENU_ITEM_TIMELINE),
            4f,
            FabState.NONE,
            false,
        )
        this.receiver?.update(configuration)
        fragmentBridgeViewModel?.updateActivityConfiguration(nl.vallelix.spar.R.id.timelineScreen, configuration)
        viewModel.loadComposeOptions(networkEid, groupEid, userEid)
    }

    /**
     * Maps each FAB action to the message type to compose: START_CHAT becomes a private message
     * and PUBLIC_EVENT an event; any other action returns without effect.
     */
    override fun onFabClicked(fabAction: FabAction) {
        val messageType = when (fabAction) {
            FabAction.UPDATE -> MessageModel.Type.UPDATE
            FabAction.POLL -> MessageModel.Type.POLL
            FabAction.NEWS -> MessageModel.Type.NEWS
            FabAction.START_CHAT -> MessageModel.Type.PRIVATE
            FabAction.PUBLIC_EVENT -> MessageModel.Type.EVENT
            else -> return
        }

        viewModel.openComposeScreen(
            messageType = messageType,
            networkEid = networkEid,
            groupEid = groupEid,
            userEid = userEid,
        )
    }

    /**
     * Carries out the option picked in MessageOptionsFragment; most options become one view model
     * call with networkEid and the message id, and options not listed do nothing.
     */
    override fun applyMessageAction(actionData: MessageOptionsFragment.ActionsListener.ActionData) {
        val messageEid = actionData.messageEid
        val authorEid = actionData.authorEid

        // The sheet returns the legacy type value passed to it in handleMessageOptions, converted
        // back to a Type here.
        @Suppress("DEPRECATION")
        val type = MessageModel.Type.fromLegacy(actionData.messageType)

        when (actionData.optionType) {
            OptionType.DELETE -> {
                // Logged before the delete call; logDeleteEvent only sends something for news.
                logDeleteEvent(type)
                viewModel.delete(networkEid, messageEid, type)
            }

            OptionType.EDIT -> viewModel.openEditMessage(eid = messageEid, type = type)

            OptionType.TRANSLATE -> {
                // Translation reopens the message's detail screen with translate set and comments
                // closed.
                handleMessageClicked(messageEid, type, false, true)
            }

            OptionType.NOTIFICATIONS_OFF -> viewModel.changeSubscribed(networkEid, messageEid, false)
            OptionType.NOTIFICATIONS_ON -> viewModel.changeSubscribed(networkEid, messageEid, true)
            // Both non-commentable variants only switch commenting off; they leave reactability as
            // it is, and the same holds for the two commentable variants.
            OptionType.NOT_COMMENTABLE, OptionType.NOT_COMMENTABLE_REACTABLE ->
                viewModel.changeCommentable(networkEid, messageEid, false)
            OptionType.COMMENTABLE_REACTABLE, OptionType.COMMENTABLE ->
                viewModel.changeCommentable(networkEid, messageEid, true)
            OptionType.REACTABLE -> viewModel.changeReactable(networkEid, messageEid, true)
            OptionType.NOT_REACTABLE -> viewModel.changeReactable(networkEid, messageEid, false)
            OptionType.LOCK -> viewModel.changeLocked(networkEid, messageEid, type, true)
            OptionType.UNLOCK -> viewModel.changeLocked(networkEid, messageEid, type, false)
            // Pinning passes the date chosen in the sheet along with the message type.
            OptionType.PIN -> viewModel.pin(networkEid, messageEid, actionData.chosenDate, type)
            OptionType.UNPIN -> viewModel.unpin(networkEid, messageEid)
            OptionType.UN_VOTE -> viewModel.retractVote(networkEid, messageEid)
            OptionType.END_POLL -> viewModel.endPoll(networkEid, messageEid)
            OptionType.CANCEL_EVENT -> viewModel.cancelEvent(networkEid, messageEid)
            OptionType.REINSTATE_EVENT -> viewModel.reinstateEvent(networkEid, messageEid)
            OptionType.EDIT_HISTORY ->
                startActivity(
                    EditHistoryActivity.getIntent(requireContext(), networkEid, messageEid),
                )

            OptionType.REMOVE_TRANSLATION -> viewModel.removeTranslation(messageEid)

            OptionType.REPORT_MESSAGE -> viewModel.reportMessage(networkEid, messageEid)
            // Reporting or blocking a user needs the author id; with a null authorEid these
            // options do nothing.
            OptionType.REPORT_USER -> authorEid?.let { viewModel.reportUser(networkEid, it) }
            OptionType.BLOCK_MESSAGE -> viewModel.blockMessage(networkEid, messageEid)
            OptionType.BLOCK_USER -> authorEid?.let { viewModel.blockUser(networkEid, it) }
            OptionType.DUPLICATE -> viewModel.duplicate(networkEid, messageEid, type)
            else -> {}
        }
    }

    /**
     * Needs a live view: requireNotNull throws if this is called after the view is destroyed. The
     * snackbar action opens the default reminder settings for this network.
     */
    override fun onEventReminderSetSuccess(message: String) {
        Snackbar
            .make(requireNotNull(view), message, Snackbar.LENGTH_LONG)
            .setAction(nl.vallelix.spar.R.string.EVENT_REMINDER_DEFAULT_SETTINGS) {
                startActivity(DefaultEventReminderSettingsActivity.newIntent(requireContext(), networkEid))
            }
            .setActionTextColor(
                requireContext().getColorCompat(
                    nl.vallelix.spar.R.color.event_reminder_snackbar_action_color,
                ),
            )
            .show()
    }

    /**
     * Exactly one of the four containers is visible afterwards; EMPTY and RESTRICTED share the
     * empty layout, and CONTENT shows the pull-to-refresh container. The banners are not touched.
     */
    private fun showView(state: ViewState) {
        binding.pullToRefresh.visible = state == ViewState.CONTENT
        binding.errorLayout.root.visible = state == ViewState.ERROR
        binding.loadingLayout.root.visible = state == ViewState.LOADING
        binding.emptyLayout.root.visible = state == ViewState.EMPTY || state == ViewState.RESTRICTED
    }

    /**
     * Registers seven delegates: the pinned container, the five message tile kinds and the
     * group-membership tile. The callbacks are positional lambdas, so their order must match each
     * delegate's constructor, and the toggle fields and low-data-mode setting are read once, when
     * the adapter is built.
     */
    private fun setupAdapter(context: Context) = DelegatableAdapter().apply {
        // A pinned page click logs its 0-based index and the pin count and then opens the
        // message's detail; the unpin action opens the options sheet with allOptions set.
        this.addDelegate(
            PinnedMessagesContainerDelegate(
                dateUtil = dateUtil,
                stringProvider = stringProvider,
                onPinnedMessageClick = { message, pinnedMessageIndex, pinnedMessagesCount ->
                    logClickEventForPinnedMessage(message.type, pinnedMessageIndex, pinnedMessagesCount)
                    handleMessageClicked(
                        messageEid = message.eid,
                        type = message.type,
                        openComments = false,
                    )
                },
                onPageSwipeRegistered = { position, pages ->
                    logSwipeEventForPinnedMessage(position, pages)
                },
                onUnpinMessage = { message ->
                    handleMessageOptions(message, allOptions = true)
                },
                markwon = markwon,
            ),
        )
        // Event tiles also forward RSVP responses through changeEventStatus and open the reminder
        // dialog; each reaction toggle goes to the view model first and is then logged under the
        // label Event.
        this.addDelegate(
            EventTileDelegate(
                context,
                stringProvider,
                { message ->
                    handleMessageClicked(messageEid = message.eid, type = message.type, openComments = false)
                },
                { message -> handleMessageOptions(message = message) },
                { message ->
                    handleMessageClicked(messageEid = message.eid, type = message.type, openComments = true)
                },
                { message, response ->
                    viewModel.changeEventStatus(networkEid = networkEid, message = message, response = response)
                },
                { message -> viewModel.openRecipients(networkEid, message.eid) },
                { message, reactionType, toggled ->
                    viewModel.changeReaction(networkEid, message.eid, toggled, reactionType)
                    analytics.sendAnalyticsForReaction(message, toggled, reactionType, "Event")
                },
                { analytics.sendAnalyticsForSeeReactions("Event") },
                { message ->
                    navigateToLikersScreen(message, "Event")
                    analytics.sendAnalyticsForCheckReactorsEvent()
                },
                { messageEid -> navigateToReminderSettingsDialog(messageEid) },
                { message ->
                    handleMessageClicked(message.eid, message.type, false, true)
                    analytics.sendEventWithContentType("Translate content", "Event")
                },
                translationVisibilityEnabled,
            ),
        )
        // Opening a news tile logs whether acknowledgement is needed; a message that is not
        // Acknowledgeable counts as false.
        this.addDelegate(
            NewsTileDelegate(
                context,
                stringProvider,
                dateUtil,
                { message ->
                    val acknowledgeable = message as? Acknowledgeable
                    val isAcknowledgeable = acknowledgeable?.isAcknowledgeable ?: false
                    logNewsOpenedFromTimeline(isAcknowledgeable)
                    handleMessageClicked(messageEid = message.eid, type = message.type, openComments = false)
                },
                { message -> handleMessageOptions(message = message) },
                { authorEid -> navigateToUserScreen(authorEid = authorEid) },
                { message ->
                    handleMessageClicked(messageEid = message.eid, type = message.type, openComments = true)
                },
                { message -> viewModel.openRecipients(networkEid, message.eid) },
                { message, reactableType, toggled ->
                    viewModel.changeReaction(networkEid, message.eid, toggled, reactableType)
                    analytics.sendAnalyticsForReaction(message, toggled, reactableType, "News")
                },
                { analytics.sendAnalyticsForSeeReactions("News") },
                { message ->
                    navigateToLikersScreen(message, "News")
                    analytics.sendAnalyticsForCheckReactorsNews()
                },
                { url -> viewModel.handleUrlClick(url) },
                markwon,
                { message ->
                    handleMessageClicked(message.eid, message.type, false, true)
                    analytics.sendEventWithContentType("Translate content", "News")
                },
                translationVisibilityEnabled,
            ),
        )
        // Attachment taps go to handleAttachmentClick with Type.UPDATE for analytics, slider taps
        // open the fullscreen viewer at the tapped index, and file option taps open the file
        // options sheet.
        this.addDelegate(
            UpdateTileDelegate(
                context,
                stringProvider,
                dateUtil,
                { message -> handleMessageClicked(messageEid = message.eid, type = message.type, openComments = false) },
                { message -> handleMessageOptions(message = message) },
                { authorEid -> navigateToUserScreen(authorEid = authorEid) },
                { message ->
                    handleMessageClicked(messageEid = message.eid, type = message.type, openComments = true)
                },
                { message -> viewModel.openRecipients(networkEid, message.eid) },
                { message, reactableType, toggled ->
                    viewModel.changeReaction(networkEid, message.eid, toggled, reactableType)
                    analytics.sendAnalyticsForReaction(message, toggled, reactableType, "Update")
                },
                { analytics.sendAnalyticsForSeeReactions("Update") },
                { message ->
                    navigateToLikersScreen(message, "Update")
                    analytics.sendAnalyticsForCheckReactorsUpdate()
                },
                { message -> handleAttachmentClick(model = message, type = Type.UPDATE) },
                { message, index ->
                    navigateToSliderScreen(message, index, Type.UPDATE)
                    analytics.sendOpenImageEvent(Type.UPDATE)
                },
                { url -> viewModel.handleUrlClick(url) },
                { model -> handleAttachmentOptionClick(model) },
                { analytics.sendSwipeImageEvent(Type.UPDATE) },
                timelineFormattingEnabled,
                markwon,
                { message ->
                    handleMessageClicked(
                        messageEid = message.eid,
                        type = message.type,
                        openComments = false,
                        translate = true,
                    )
                    analytics.sendEventWithContentType("Translate content", "Update")
                },
                translationVisibilityEnabled,
                lowDataModeEnabled = sharedStorageUtils.isLowDataModeEnabled,
            ),
        )
        // Differs from the update tile in its app callback and in sending file option taps to
        // handleAttachmentClick with a null type, which skips the open-image analytics there.
        this.addDelegate(
            AppUpdateTileDelegate(
                context,
                stringProvider,
                dateUtil,
                { message -> handleMessageClicked(messageEid = message.eid, type = message.type, openComments = false) },
                { message -> handleMessageOptions(message = message) },
                { authorEid -> navigateToUserScreen(authorEid = authorEid) },
                { appEid -> navigateToAppScreen(appEid = appEid) },
                { message ->
                    handleMessageClicked(
                        messageEid = message.eid,
                        type = message.type,
                        openComments = true,
                    )
                },
                { message -> viewModel.openRecipients(networkEid, message.eid) },
                { message, reactableType, toggled ->
                    viewModel.changeReaction(networkEid, message.eid, toggled, reactableType)
                    analytics.sendAnalyticsForReaction(message, toggled, reactableType, "Update")
                },
                { analytics.sendAnalyticsForSeeReactions("Update") },
                { message ->
                    navigateToLikersScreen(message, "Update")
                    analytics.sendAnalyticsForCheckReactorsUpdate()
                },
                { message -> handleAttachmentClick(model = message, type = Type.UPDATE) },
                { message, index ->
                    navigateToSliderScreen(message, index, Type.UPDATE)
                    analytics.sendOpenImageEvent(Type.UPDATE)
                },
                { url -> viewModel.handleUrlClick(url) },
                { model -> handleAttachmentClick(model, null) },
                { analytics.sendSwipeImageEvent(Type.UPDATE) },
                markwon,
                sharedStorageUtils.isLowDataModeEnabled,
            ),
        )
        // Answer taps arrive with the poll id, the answer id and a retract flag, which
        // handleAnswerClick turns into a vote or a confirmed retraction.
        this.addDelegate(
            PollTileDelegate(
                context,
                stringProvider,
                dateUtil,
                { messageEid, answerEid, voteRetract ->
                    handleAnswerClick(
                        retract = voteRetract,
                        messageEid = messageEid,
                        answerEid = answerEid,
                    )
                },
                { pollUiModel ->
                    handleMessageClicked(
                        messageEid = pollUiModel.eid,
                        type = pollUiModel.type,
                        openComments = false,
                    )
                },
                { pollUiModel -> handleMessageOptions(pollUiModel) },
                { authorEid -> navigateToUserScreen(authorEid = authorEid) },
                { message ->
                    handleMessageClicked(
                        messageEid = message.eid,
                        type = message.type,
                        openComments = true,
                    )
                },
                { message -> viewModel.openRecipients(networkEid, message.eid) },
                { message, reactableType, toggled ->
                    viewModel.changeReaction(networkEid, message.eid, toggled, reactableType)
                    analytics.sendAnalyticsForReaction(message, toggled, reactableType, "Poll")
                },
                { analytics.sendAnalyticsForSeeReactions("Poll") },
                { message ->
                    navigateToLikersScreen(message, "Poll")
                    analytics.sendAnalyticsForCheckReactorsPoll()
                },
                { url -> viewModel.handleUrlClick(url) },
                markwon,
            ),
        )
        // Taps reach the host only if it implements PinnedMessageListener; otherwise they are
        // dropped.
        this.addDelegate(
            GroupMembershipDelegate(context) { tile ->
                (activity as? PinnedMessageListener)?.onPinnedMessageClicked(tile)
            },
        )
    }

    /**
     * Opens the options sheet only for the five timeline message types and only while attached,
     * with this fragment as listener so the picked option comes back through applyMessageAction;
     * any other type only logs a warning.
     */
    private fun handleMessageOptions(message: Message, allOptions: Boolean = false) {
        when (message.type) {
            Type.EVENT,
            Type.UPDATE,
            Type.APP_UPDATE,
            Type.NEWS,
            Type.POLL,
            -> {
                // The sheet leaves out the listed options: with allOptions (the pinned tile) every
                // OptionType but UNPIN, so it offers only unpinning; otherwise only REMOVE_TRANSLATION.
                val optionTypes = if (allOptions) {
                    OptionType.entries.filter { it != OptionType.UNPIN }
                } else {
                    listOf(OptionType.REMOVE_TRANSLATION)
                }
                val optionsFragment = MessageOptionsFragment
                    .newInstance(
                        messageEid = message.eid,
                        messageType = @Suppress("DEPRECATION") message.type.type,
                        options = optionTypes,
                    )
                    .apply {
                        listener = this@TimelineFragment
                    }
                // Showing on parentFragmentManager needs the fragment attached, so a tap that
                // lands after detaching is ignored.
                if (isAdded) {
                    optionsFragment.show(parentFragmentManager, MessageOptionsFragment.TAG)
                }
            }
            else -> Logger.reportWarning(TAG, "not implemented: ${message.type}")
        }
    }

    /**
     * pageNumber is 0-based and reported 1-based: the first of three pins sends location 1 with
     * total 3.
     */
    private fun logSwipeEventForPinnedMessage(pageNumber: Int, pageCount: Int) {
        analytics.logEvent(
            Event.SimpleEvent(
                "Swipe on pinned items",
                mapOf(
                    "Total pins" to pageCount.toString(),
                    "Location of the pin" to (pageNumber + 1).toString(),
                ),
            ),
        )
    }

    private fun logNewsOpenedFromTimeline(isAcknowledgeable: Boolean) {
        analytics.logEvent(
            Event.SimpleEvent(
                "Open news article from timeline",
                mapOf(
                    "Acknowledgement needed" to isAcknowledgeable.toString(),
                ),
            ),
        )
    }

    /**
     * Sends only for news, always with the PUBLISHED status name as its state.
     */
    private fun logDeleteEvent(type: Type) {
        if (type == Type.NEWS) {
            analytics.logEvent(
                Event.SimpleEvent(
                    "Delete a news article",
                    mapOf(
                        "State" to MessageResponse.Status.PUBLISHED.toString(),
                    ),
                ),
            )
        }
    }

    /**
     * Uses the same 1-based location and total as the swipe event, plus the string form of the
     * item type.
     */
    private fun logClickEventForPinnedMessage(type: Type, pageNumber: Int, pageCount: Int) {
        analytics.logEvent(
            Event.SimpleEvent(
                "Click on pinned item",
                mapOf(
                    "Total pins" to pageCount.toString(),
                    "Location of the pin" to (pageNumber + 1).toString(),
                    "Item type" to type.toString(),
                ),
            ),
        )
    }

    /**
     * A vote goes straight to the view model; a retraction first asks for confirmation, and only
     * the positive button calls retractVote, while cancel just closes the dialog.
     */
    private fun handleAnswerClick(retract: Boolean, messageEid: String, answerEid: String) {
        if (!retract) {
            viewModel.vote(networkEid, messageEid, answerEid)
        } else {
            AlertDialog.Builder(requireContext(), nl.vallelix.spar.R.style.AppCompatAlertDialogStyle).apply {
                setTitle(getString(nl.vallelix.spar.R.string.CONFIRM_RETRACT_VOTE))
                setMessage(getString(nl.vallelix.spar.R.string.CONFIRM_RETRACT_VOTE_DESCRIPTION))
                setPositiveButton(getString(nl.vallelix.spar.R.string.RETRACT)) { _, _ ->
                    viewModel.retractVote(networkEid, messageEid)
                }
                setNegativeButton(getString(nl.vallelix.spar.R.string.ACTION_CANCEL), null)
            }.create().show()
        }
    }

    /**
     * The DND banner is observed on every timeline; the platform-announcement and journey view
     * models are observed and started only on the network timeline, with observation set up before
     * subscribe and load.
     */
    private fun setupBanners() {
        val platformAnnouncementBannerRenderer = PlatformAnnouncementRenderer(
            container = binding.layoutPlatformAnnouncementBanner,
            onCloseButtonClickListener = {
                platformAnnouncementViewModel.dismissAnnouncement()
            },
            onLinkClickListener = { url ->
                requireActivity().startActivityOrInform(Intent(Intent.ACTION_VIEW, url.toUri()))
            },
        )

        // One observer serves all three banner states; the visibility priority is applied before
        // the banner's own content is bound.
        val bannerObserver = Observer<BannerUiState> { state ->
            applyBannerVisibilityPriority(state)
            when (state) {
                is BannerUiState.DndUiState -> {
                    // The turn-off button is bound again on every DND state, taking its color from
                    // the network colors and passing the device's 24-hour setting when it switches
                    // DND off.
                    binding.layoutDndBanner.dndTurnOffButton.apply {
                        setTextColor(NetworkColors.getInstance().networkButtonColor)
                        setOnClickListener {
                            val is24Hour = DateFormat.is24HourFormat(requireContext())
                            dndViewModel.setDndStatus(false, is24Hour)
                        }
                    }
                }

                is BannerUiState.PlatformAnnouncementUiState -> {
                    // Only a present announcement is rendered; hiding a dismissed one is left to
                    // applyBannerVisibilityPriority.
                    state.platformAnnouncementUiModel?.let(platformAnnouncementBannerRenderer::render)
                    state.error.get(state)?.let { error ->
                        ErrorHandler.handleError(requireActivity(), error)
                    }
                }

                is BannerUiState.JourneyUiState -> {
                    state.error.get(state)?.let { ErrorHandler.handleError(requireActivity(), it) }

                    // Bound again on every journey state; the click is logged before navigating to
                    // the journey center.
                    binding.layoutJourneysBanner.root.setOnClickListener {
                        analytics.logEvent(Event.SimpleEvent("[EJ] Click on journey banner"))

                        findNavController().navigateSafe(
                            TimelineFragmentDirections.actionToJourneyCenterScreen(),
                        )
                    }
                }

                else -> {}
            }
        }

        dndViewModel.observeUiState(viewLifecycleOwner, bannerObserver)
        if (isNetworkTimeline()) {
            platformAnnouncementViewModel.observeUiState(viewLifecycleOwner, bannerObserver)
            platformAnnouncementViewModel.subscribe()
            journeyBannerViewModel.observeUiState(viewLifecycleOwner, bannerObserver)
            journeyBannerViewModel.load()
        }
    }

    /**
     * The announcement ranks above DND, which ranks above the journey banner; each branch reads
     * the other banners' current visibility, so the result depends on the order in which states
     * arrive. Example: DND enabled while an announcement shows keeps DND hidden; when the
     * announcement state turns null, rePostDndUiState makes DND emit again and its branch can show
     * it.
     */
    private fun applyBannerVisibilityPriority(state: BannerUiState) {
        when (state) {
            is BannerUiState.PlatformAnnouncementUiState -> {
                if (state.platformAnnouncementUiModel != null) {
                    binding.layoutDndBanner.dndContainer.visible = false
                    binding.layoutJourneysBanner.root.visible = false
                } else {
                    // Only the DND state is posted again here; the journey banner returns only
                    // when the journey view model emits again.
                    dndViewModel.rePostDndUiState()
                }
                binding.layoutPlatformAnnouncementBanner.platformAnnouncementCardView.visible =
                    state.platformAnnouncementUiModel != null
            }

            is BannerUiState.DndUiState -> {
                binding.layoutDndBanner.dndContainer.visible =
                    state.dnd?.dndEnabled == true && !binding.layoutPlatformAnnouncementBanner.platformAnnouncementCardView.visible
                // A visible DND banner pushes the journey banner out.
                if (binding.layoutDndBanner.dndContainer.visible) binding.layoutJourneysBanner.root.visible = false
            }

            is BannerUiState.JourneyUiState -> {
                binding.layoutJourneysBanner.root.visible =
                    state.hasJourneys &&
                    !binding.layoutDndBanner.dndContainer.visible &&
                    !binding.layoutPlatformAnnouncementBanner.platformAnnouncementCardView.visible
            }

            else -> {}
        }
    }

    /**
     * Picks the detail screen by type: event, news and poll start for result with request codes 5,
     * 6 and 7, updates and app updates go through navigateToUpdate, and any other type only logs a
     * warning. The poll screen takes no translate flag.
     */
    private fun handleMessageClicked(
        messageEid: String,
        type: Type,
        openComments: Boolean,
        translate: Boolean? = false,
    ) {
        when (type) {
            Type.EVENT -> startActivityForResult(
                EventDetailActivity.getIntent(
                    requireContext(),
                    networkEid,
                    messageEid,
                    openComments,
                    translate,
                ),
                5,
            )

            Type.UPDATE,
            Type.APP_UPDATE,
            -> navigateToUpdate(
                messageEid = messageEid,
                openComments = openComments,
                translate = translate,
            )

            Type.NEWS -> startActivityForResult(
                NewsDetailActivity.getIntent(requireContext(), networkEid, messageEid, openComments, translate),
                6,
            )

            Type.POLL -> startActivityForResult(
                PollDetailActivity.getStartIntent(requireContext(), networkEid, messageEid, openComments),
                7,
            )

            else -> Logger.reportWarning(TAG, "not implemented: $type")
        }
    }

    /**
     * Serves both update and app-update messages and is started for result with request code 2.
     */
    private fun navigateToUpdate(messageEid: String, openComments: Boolean, translate: Boolean? = false) {
        startActivityForResult(
            UpdateDetailActivity.getStartIntent(requireContext(), networkEid, messageEid, openComments, translate),
            2,
        )
    }

    /**
     * Shows the file options sheet only for a file with a non-empty URL; a null or empty URL does
     * nothing.
     */
    private fun handleAttachmentOptionClick(file: AttachmentUiModel.File) {
        val fileUrl = file.fileUrl
        if (!fileUrl.isNullOrEmpty()) {
            AttachmentFileOptionsFragment.newInstance(
                fileName = file.fileName,
                fileUrl = fileUrl,
                mimeType = file.mimeType,
            ).show(
                parentFragmentManager,
                AttachmentFileOptionsFragment.TAG,
            )
        }
    }

    /**
     * Images open fullscreen and send the open-image event only when a type is given; any model
     * kind not matched here is ignored.
     */
    private fun handleAttachmentClick(model: AttachmentUiModel, type: Type?) {
        when (model) {
            is AttachmentUiModel.Image -> {
                startActivity(FullscreenImageActivity.getStartIntent(requireContext(), model.url, model.name, type))
                if (type != null) {
                    analytics.sendOpenImageEvent(type)
                }
            }

            is AttachmentUiModel.File -> {
                // The download starts only when ensureStoragePermission returns true.
                if (PermissionUtil.ensureStoragePermission(requireActivity())) {
                    viewModel.downloadFile(networkEid, model)
                }
            }

            is AttachmentUiModel.Video -> {
                // A video without an HLS stream opens nothing.
                val hls = model.hls ?: return
                startActivity(VideoActivity.getStartIntentForHls(requireContext(), hls, model.url, model.name))
            }

            is AttachmentUiModel.Url -> {
                startActivityOrInform(Intent(Intent.ACTION_VIEW, Uri.parse(model.url)))
            }

            else -> {}
        }
    }

    /**
     * Builds two parallel lists, URLs and names in attachment order, so an index refers to the
     * same attachment in both; index picks the first image shown, so index 2 of three attachments
     * opens the third.
     */
    private fun navigateToSliderScreen(
        slider: AttachmentUiModel.Slider,
        index: Int,
        type: Type,
    ) {
        val sliderUrls = ArrayList(slider.attachments.map { it.url })
        val sliderFileNames = ArrayList(slider.attachments.map { it.name })

        startActivity(FullscreenImageActivity.getStartIntent(requireContext(), index, sliderUrls, sliderFileNames, type))
    }

    private fun navigateToRecipientsScreen(messageEid: String) {
        startActivity(RecipientListActivity.getStartIntent(requireContext(), networkEid, messageEid))
    }

    private fun navigateToUserScreen(authorEid: String) {
        startActivity(UserActivity.getStartIntent(requireContext(), networkEid, authorEid))
    }

    /**
     * Passes the six reaction counts in the fixed order like, love, celebrate, laugh, surprised,
     * sad, along with the label the caller also uses for analytics: Event, News, Update or Poll.
     */
    private fun navigateToLikersScreen(message: Reactable, type: String) {
        requireContext().startActivity(
            ReactionsActivity.getReactionsIntent(
                requireContext(),
                networkEid,
                message.eid,
                ReactionsActivity.ReactionsCount(
                    message.reactions.likeCount,
                    message.reactions.loveCount,
                    message.reactions.celebrateCount,
                    message.reactions.laughCount,
                    message.reactions.surprisedCount,
                    message.reactions.sadCount,
                ),
                type,
            ),
        )
    }

    private fun navigateToGroupScreen(groupEid: String) {
        startActivity(GroupActivity.getStartIntent(requireContext(), networkEid, groupEid))
    }

    private fun navigateToAppScreen(appEid: String) {
    }

    /**
     * Sets this fragment as listener so a successful save comes back through
     * onEventReminderSetSuccess.
     */
    private fun navigateToReminderSettingsDialog(messageEid: String) {
        EventReminderSettingsDialogFragment
            .newInstance(networkEid, messageEid)
            .apply { listener = this@TimelineFragment }
            .show(requireFragmentManager(), EventReminderSettingsDialogFragment.TAG)
    }

    /**
     * Only events, updates and polls have edit screens here; any other type, news included, does
     * nothing.
     */
    private fun navigateToEditActivity(type: Type, messageEid: String) {
        when (type) {
            Type.EVENT -> navigateToEditEvent(messageEid)
            Type.UPDATE -> navigateToEditMessage(messageEid)
            Type.POLL -> navigateToEditPoll(messageEid)
            else -> {}
        }
    }

    /**
     * Maps the compose target type to a screen; PRIVATE opens a conversation with the recipient,
     * and any other type logs a warning.
     */
    private fun navigateToComposeActivity(type: Type, recipientEid: String, singleRecipient: Boolean) {
        when (type) {
            Type.EVENT -> navigateToComposeEventActivity(recipientEid, singleRecipient)
            Type.UPDATE -> navigateToComposeUpdateActivity(recipientEid, singleRecipient)
            Type.NEWS -> navigateToComposeNewsActivity(recipientEid, singleRecipient)
            Type.POLL -> navigateToComposePollActivity(recipientEid, singleRecipient)
            Type.PRIVATE -> navigateToConversationActivity(recipientEid)
            else -> Logger.reportWarning(TAG, "not implemented: $type")
        }
    }

    private fun navigateToConversationActivity(recipientEid: String) {
        startActivity(
            ConversationThreadActivity.getConversationWithUsersIntent(requireContext(), listOf(recipientEid)),
        )
    }

    /**
     * Started without a result, so creating an event does not trigger the scroll to the top in
     * onActivityResult; the composer is fixed to a public event.
     */
    private fun navigateToComposeEventActivity(recipientEid: String, singleRecipient: Boolean) {
        startActivity(
            ComposeEventActivity.getStartIntent(
                requireContext(),
                networkEid,
                recipientEid,
                singleRecipient,
                ComposeEventState.ComposerEventType.PUBLIC_EVENT,
            ),
        )
    }

    /**
     * Started with COMPOSE_MESSAGE_REQUEST_CODE so a successful post scrolls the list to the top;
     * singleRecipient is passed unchanged.
     */
    private fun navigateToComposeNewsActivity(recipientEid: String, singleRecipient: Boolean) {
        startActivityForResult(
            ComposeNewsActivity.newNewsIntent(requireContext(), networkEid, recipientEid, singleRecipient),
            COMPOSE_MESSAGE_REQUEST_CODE,
        )
    }

    /**
     * Receives the negated singleRecipient, as the poll composer does, plus the mobile-editor
     * toggle read when the view was created.
     */
    private fun navigateToComposeUpdateActivity(recipientEid: String, singleRecipient: Boolean) {
        startActivityForResult(
            ComposeMessageActivity.newUpdateIntent(
                requireContext(),
                networkEid,
                recipientEid,
                !singleRecipient,
                timelineFormattingMobileEditorEnabled,
            ),
            COMPOSE_MESSAGE_REQUEST_CODE,
        )
    }

    private fun navigateToComposePollActivity(recipientEid: String, singleRecipient: Boolean) {
        startActivityForResult(
            ComposePollActivity.newPollIntent(requireContext(), networkEid, recipientEid, !singleRecipient),
            COMPOSE_MESSAGE_REQUEST_CODE,
        )
    }

    /**
     * The edit screens start without a result, so saving an edit does not scroll the list.
     */
    private fun navigateToEditMessage(messageEid: String) {
        startActivity(
            ComposeMessageActivity.editUpdateIntent(
                requireContext(),
                networkEid,
                messageEid,
                timelineFormattingMobileEditorEnabled,
            ),
        )
    }

    private fun navigateToEditEvent(messageEid: String) {
        startActivity(ComposeEventActivity.editEventIntent(requireContext(), networkEid, messageEid))
    }

    private fun navigateToEditPoll(messageEid: String) {
        startActivity(ComposePollActivity.editPollIntent(requireContext(), networkEid, messageEid))
    }

    /**
     * RESTRICTED uses the empty layout with texts specific to the restriction.
     */
    enum class ViewState {
        EMPTY,
        ERROR,
        LOADING,
        CONTENT,
        RESTRICTED,
    }

    /**
     * Host activities implement this to receive taps on group-membership tiles.
     */
    interface PinnedMessageListener {
        fun onPinnedMessageClicked(tile: GroupMembershipTileUiModel)
    }

    companion object {
        /**
         * Matched in onActivityResult and used by the news, update and poll composers.
         */
        const val COMPOSE_MESSAGE_REQUEST_CODE = 1

        private val TAG = TimelineFragment::class.java.simpleName

        @JvmField
        val FULL_TAG: String = TimelineFragment::class.java.name

        /**
         * Sets only groupEid, so the fragment is not a network timeline.
         */
        @JvmStatic
        fun getGroupTimelineInstance(groupEid: String): TimelineFragment {
            val fragment = TimelineFragment()
            fragment.groupEid = groupEid
            return fragment
        }

        /**
         * Sets only userEid, so the fragment is not a network timeline.
         */
        @JvmStatic
        fun getUserTimelineInstance(userEid: String): TimelineFragment {
            val fragment = TimelineFragment()
            fragment.userEid = userEid
            return fragment
        }
    }
}
