/*
 * Shows a paged, filterable news list that follows the NewsListState emitted by NewsListViewModel.
 * It renders items, the empty view, progress indicators and the filter label, and turns one-shot
 * events in that state into navigation, dialogs and error handling. Setup runs in lifecycle order:
 * onAttach injects dependencies and requires a BridgeViewModel host, onCreate connects live news
 * updates, onCreateView reads the network eid and registers adapter delegates, and onViewCreated
 * wires views, obtains activity-scoped view models and starts the fetches. User actions go to the
 * view model, and their results come back through onChanged. The compose and filter screens report
 * back through onActivityResult.
 */
package com.vallelix.feature.news.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.NewsHeaderAdapterDelegate
import com.vallelix.controller.adapter.delegates.NewsItemAdapterDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.feature.compose.news.ComposeNewsActivity
import com.vallelix.feature.news.detail.NewsDetailActivity
import com.vallelix.feature.news.filter.NewsFilterActivity
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.api.websocket.NewsPayload
import com.vallelix.module.data.model.domain.HasStatusModel
import com.vallelix.module.data.model.domain.NewsModel
import com.vallelix.module.data.model.domain.RecipientGroupModel
import com.vallelix.service.MembershipsService
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.view.FabAction
import com.vallelix.ui.view.FabState
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.usecase.news.ListenForNewsUpdateUseCase
import com.vallelix.util.LoadMoreListener
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.argumentOrNull
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.ViewLifecycleAwareDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ContentNewsListBinding
import nl.vallelix.vallelix.databinding.FragmentNewsListBinding
import nl.vallelix.vallelix.databinding.ViewMergedHorizontalProgressBarBinding

@Suppress("LargeClass")
class NewsListFragment :
    Fragment(),
    NewsItemAdapterDelegate.OnNewsClicked,
    NewsHeaderAdapterDelegate.OnNewsClicked,
    SwipeRefreshLayout.OnRefreshListener,
    MembershipsService.InitializationListener,
    Observer<NewsListState> {

    /**
     * Read from the fragment arguments and may be null. When it is present it must name a
     * NewsListFilterState constant, because valueOf in onViewCreated throws otherwise.
     */
    private val filterType by argumentOrNull<String>()

    /**
     * Assigned in onCreateView and passed to the view model's init and to every navigation intent.
     */
    private lateinit var networkEid: String

    private val adapter by ViewLifecycleAwareDelegate { DelegatableAdapter() }
    /**
     * The load-more listener is built around the same adapter, with a LoadMoreCallback that
     * receives this fragment.
     */
    private val loadMoreListener by ViewLifecycleAwareDelegate { LoadMoreListener(adapter, LoadMoreCallback(this)) }
    private val binding by ViewBindingDelegate { FragmentNewsListBinding.inflate(it) }
    /**
     * Bound in onCreateView and cleared in onDestroy. horizontalProgressBar dereferences it with
     * !!, so it throws if read outside that window.
     */
    private var progressBarBinding: ViewMergedHorizontalProgressBarBinding? = null
    private val contentNewsList: ContentNewsListBinding get() = binding.contentNewsList

    private val horizontalProgressBar: ProgressBar get() = progressBarBinding!!.horizontalProgressBar

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var membershipsService: MembershipsService

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper

    @Inject
    lateinit var newsUpdateUseCase: ListenForNewsUpdateUseCase

    @Inject
    lateinit var newsListMapper: NewsListMapper

    @Inject
    lateinit var featureToggleRepository: FeatureToggleRepository

    /**
     * Both are assigned in initViewModel from an activity-scoped provider, so each one is the
     * instance held by the host activity.
     */
    private lateinit var fragmentBridgeViewModel: FragmentBridgeViewModel
    private lateinit var newsListViewModel: NewsListViewModel

    companion object {
        /**
         * Each request code routes one screen's result in onActivityResult.
         */
        private const val COMPOSE_NEWS_REQUEST_CODE = 1
        val FULL_TAG: String = NewsListFragment::class.java.name

        private const val REQUEST_FILTER = 962
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with disconnect in onDestroy, so live updates cover the fragment's whole
        // lifetime, not just its view.
        newsUpdateUseCase.connect()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The !! throws if shared storage holds no network eid.
        networkEid = sharedStorageUtils.getNetworkEid()!!

        progressBarBinding = ViewMergedHorizontalProgressBarBinding.bind(binding.root)

        val networkColor = NetworkColors.getInstance().toolbarBgColor
        // blockingFirst blocks until the toggle stream emits. Both delegates get this single
        // snapshot, so toggle changes made later do not reach them.
        val featureToggleModel = featureToggleRepository.observeCombinedToggles().blockingFirst()

        adapter
            .addDelegate(NewsHeaderAdapterDelegate(this, networkColor, featureToggleModel))
            .addDelegate(NewsItemAdapterDelegate(this, networkColor, featureToggleModel))

        // Runs each time the view is created, so returning to this fragment with a new view logs
        // the visit again.
        logNewsListOpened()

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        NetworkColorUtils.setDefaultProgressBarColor(horizontalProgressBar)
        // Hidden until onChanged reports a load in progress.
        horizontalProgressBar.visibility = View.GONE

        binding.pullToRefreshLayout.setOnRefreshListener(this)

        setupNewsList(view)

        // Must run before the steps below, which all call newsListViewModel. It also relies on
        // networkEid being set in onCreateView.
        initViewModel()

        onUpdateRequired()

        // An argument filter is applied before the fetch at the end of this method, so the first
        // request already uses the mapped API status.
        filterType?.let {
            val filterState = NewsListFilterState.valueOf(it)
            newsListViewModel.onFilterSelected(filterState)
            newsListViewModel.setFilterState(newsListMapper.mapNewsFilterStateToApiStatus(filterState))
        }
        binding.filterView.setOnClickListener {
            newsListViewModel.openFilters()
        }

        // A FAB action from the host only asks the view model to navigate. The actual start
        // happens later in handleNavigation, when the state event arrives.
        fragmentBridgeViewModel.observeActivityCalls(viewLifecycleOwner) { activityCalls ->
            activityCalls.fabAction.get(activityCalls)?.let {
                newsListViewModel.navigateToComposeNews()
            }
        }

        newsListViewModel.subscribeToNewsLiveAlerts()

        newsListViewModel.fetchNews()
        newsListViewModel.initRecipient()
        newsListViewModel.loadDefaultRecipient()
    }

    private fun setupNewsList(view: View) {
        with(contentNewsList.newsRecyclerView) {
            layoutManager = LinearLayoutManager(view.context)
            itemAnimator = DefaultItemAnimator()

            adapter = this@NewsListFragment.adapter
            addOnScrollListener(loadMoreListener)
        }
    }

    /**
     * Processing order matters: live updates come first, then the paging flags, then the views and
     * the one-shot events. For example, isLoading=false with an empty list shows the empty view
     * with the mapper's title and description for the current filter, while isLoading=true with an
     * empty list keeps the list visible and shows the progress bar.
     */
    override fun onChanged(state: NewsListState) {
        handleLiveUpdates(state)
        // Copies the state's paging flags onto the scroll listener.
        loadMoreListener.apply {
            hasMore = state.hasMore
            isLoading = state.isLoading
        }

        if (!state.isLoading && state.newsList.isEmpty()) {
            showEmptyView(
                title = newsListMapper.getEmptyStateTitle(state.filterState),
                description = newsListMapper.getEmptyStateDescription(state.filterState)
            )
        } else {
            hideEmptyView()
        }

        // The swipe spinner is only changed if the user started a pull; it keeps spinning while
        // loading continues.
        if (binding.pullToRefreshLayout.isRefreshing) {
            binding.pullToRefreshLayout.isRefreshing = state.isLoading
        }
        if (state.isLoading) {
            showLoading()
        } else {
            hideLoading()
        }

        // Called on every emission; the diff callback limits the changes to the items that differ.
        showItems(state.newsList)

        // One-shot event that updates the host's FAB for this screen.
        state.isComposingAllowed.get(state)?.let {
            updateActivity(it)
        }

        handleNavigation(state)

        // Runs on every emission, so the label and the data subscription always follow the current
        // filter.
        setFilterState(state.filterState)

        state.openFilters.get(state)?.let {
            openFilters(state.filterState)
        }

        state.error.get(state)?.let {
            // Errors are delegated to ErrorHandler with the host activity.
            ErrorHandler.handleError(activity = requireActivity(), throwable = it)
        }
    }

    private fun handleNavigation(state: NewsListState) {
        state.onNavigateToComposeNews.get(state)?.let {
            navigateToComposeNews(networkEid, state.recipientGroupModel, state.isSingleRecipient)
        }

        // The edit event carries the newsEid to open, together with the state's current recipient
        // group.
        state.onNavigateToEditNews.get(state)?.let {
            navigateToEditNews(networkEid, it.newsEid, state.recipientGroupModel)
        }
    }

    /**
     * Only duplication results, succeeded or failed, are handled, and they trigger a refetch only
     * while the DRAFT filter is shown. Other event types and other filters are ignored.
     */
    private fun handleLiveUpdates(state: NewsListState) {
        state.updateEvent.get(state)?.let { eventType ->
            when (eventType) {
                NewsPayload.EventType.DUPLICATION_SUCCEEDED,
                NewsPayload.EventType.DUPLICATION_FAILED -> {
                    if (state.filterState == NewsListFilterState.DRAFT) {
                        newsListViewModel.fetchNews()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Called by MembershipsService once groups are available; this fragment registers for it in
     * onUpdateRequired.
     */
    override fun onGroupsInitialized(groups: List<GroupResponse>) {
        newsListViewModel.onRecipientGroupsInitialized(groups)
    }

    override fun onAttach(context: Context) {
        // Injection happens before super.onAttach. A host that is not a BridgeViewModel fails
        // immediately with FULL_TAG in the message.
        AndroidSupportInjection.inject(this)
        if (requireActivity() !is BridgeViewModel) {
            throw RuntimeException("$FULL_TAG requires BridgeViewModel implementation")
        }
        super.onAttach(context)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Undoes the registration from onUpdateRequired and the connect from onCreate.
        membershipsService.removeInitializationListener(this)
        newsUpdateUseCase.disconnect()
        progressBarBinding = null
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // After composing, a result with HAS_VIDEO_EXTRA set shows an informational dialog
            // whose button does nothing more.
            requestCode == COMPOSE_NEWS_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null -> {
                val hasVideoExtra = data.getBooleanExtra("HAS_VIDEO_EXTRA", false)
                if (hasVideoExtra) {
                    AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                        .setTitle(R.string.VIDEO_PROCESSING)
                        .setMessage(R.string.ALERT_NEWS_PROCESSING_VIDEO)
                        .setPositiveButton(R.string.COMPOSE_MESSAGE_CONTINUE_BUTTON, null)
                        .create()
                        .show()
                }
            }
            requestCode == REQUEST_FILTER && resultCode == Activity.RESULT_OK && data != null -> {
                // The cast throws if the result lacks a NewsListFilterState under "news_filter".
                val state = data.getSerializableExtra("news_filter") as NewsListFilterState
                newsListViewModel.onFilterSelected(state)
                newsListViewModel.setFilterState(
                    newsListMapper.mapNewsFilterStateToApiStatus(state)
                )
                newsListViewModel.fetchNews()
            }
        }
    }

    /**
     * The UI state is observed with viewLifecycleOwner, so onChanged stops when the view is
     * destroyed. init receives the eid read in onCreateView.
     */
    private fun initViewModel() {
        val activity = requireActivity()
        val vmp = ViewModelProvider(activity, viewModelsFactory)
        fragmentBridgeViewModel = vmp.get(FragmentBridgeViewModel::class.java)
        newsListViewModel = vmp.get(NewsListViewModel::class.java).apply {
            observeUiState(viewLifecycleOwner, this@NewsListFragment)
            init(networkEid)
        }
    }

    /**
     * Pull-to-refresh reloads both the news and the default recipient; the spinner is cleared by
     * hideLoading once the state stops loading.
     */
    override fun onRefresh() {
        newsListViewModel.apply {
            fetchNews()
            loadDefaultRecipient()
        }
    }

    /**
     * The filter button is disabled while loading, so the filter cannot be changed mid-request.
     */
    private fun showLoading() {
        horizontalProgressBar.visibility = View.VISIBLE
        binding.filterView.isEnabled = false
    }

    private fun hideLoading() {
        horizontalProgressBar.visibility = View.GONE
        binding.pullToRefreshLayout.isRefreshing = false
        binding.filterView.isEnabled = true
    }

    /**
     * The empty view and the recycler swap visibility, so only one of them is ever visible.
     */
    private fun showEmptyView(title: String, description: String) {
        contentNewsList.emptyTitleTextView.text = title
        contentNewsList.emptyDescriptionTextView.text = description
        contentNewsList.newsRecyclerView.visibility = View.GONE
        contentNewsList.emptyViewLayout.visibility = View.VISIBLE
    }

    private fun hideEmptyView() {
        contentNewsList.newsRecyclerView.visibility = View.VISIBLE
        contentNewsList.emptyViewLayout.visibility = View.GONE
    }

    /**
     * The cast assumes every adapter item is a NewsModel. The old list is captured before
     * setItemsWithDiffs replaces it, so the diff compares the previous and the new lists.
     */
    @Suppress("UNCHECKED_CAST")
    private fun showItems(list: List<NewsModel>) {
        val items = adapter.items
        adapter.setItemsWithDiffs(
            items = list,
            callback = CommonDiffUtilCallback(
                oldItems = items as List<NewsModel>,
                newItems = list
            )
        )
    }

    /**
     * Drafts take a round trip through the view model and come back as an edit event in
     * handleNavigation. Other news opens the detail screen directly.
     */
    override fun onNewsItemClicked(newsModel: NewsModel) {
        logNewsItemClicked(newsModel)
        if (newsModel.status == HasStatusModel.Status.DRAFT) {
            newsListViewModel.navigateToEditNews(newsModel.eid)
        } else {
            navigateToNewsDetails(networkEid, newsModel.eid)
        }
    }

    private fun navigateToEditNews(networkEid: String, newsEid: String, groupModel: RecipientGroupModel?) {
        startActivity(ComposeNewsActivity.editNewsIntent(requireContext(), networkEid, newsEid, groupModel?.eid))
    }

    /**
     * Skips navigation when the fragment is no longer attached to an activity.
     */
    private fun navigateToNewsDetails(networkEid: String, newsEid: String) {
        if (activity != null) {
            startActivity(NewsDetailActivity.getIntent(requireContext(), networkEid, newsEid, false))
        }
    }

    @Suppress("DEPRECATION")
    private fun navigateToComposeNews(networkEid: String, groupModel: RecipientGroupModel?, isSingleRecipient: Boolean) {
        context?.let {
            startActivityForResult(
                ComposeNewsActivity.newNewsIntent(it, networkEid, groupModel?.eid, isSingleRecipient),
                COMPOSE_NEWS_REQUEST_CODE
            )
        }
    }

    private fun updateActivity(isComposingAllowed: Boolean) {
        val title = getString(R.string.MENU_ITEM_NEWS)
        // The FAB offers the news action only when composing is allowed; otherwise the host shows
        // none.
        val fabState = if (isComposingAllowed) FabState.SINGLE(FabAction.NEWS) else FabState.NONE

        fragmentBridgeViewModel.updateActivityConfiguration(
            R.id.newsScreen,
            ActivityConfiguration(title, 4f, fabState, false)
        )
    }

    @Suppress("DEPRECATION")
    private fun setFilterState(filterState: NewsListFilterState) {
        binding.filterView.text = newsListMapper.getFilterName(filterState)
        newsListViewModel.subscribeToData(newsListMapper.mapNewsFilterStateToApiStatus(filterState))
    }

    @Suppress("DEPRECATION")
    private fun openFilters(filterState: NewsListFilterState) {
        startActivityForResult(
            NewsFilterActivity.newIntent(requireContext()).putExtra("news_filter", filterState),
            REQUEST_FILTER
        )
    }

    /**
     * Loads the default recipient and listens for membership groups, which arrive through
     * onGroupsInitialized.
     */
    private fun onUpdateRequired() {
        newsListViewModel.loadDefaultRecipient()
        membershipsService.addInitializationListener(this)
    }

    private fun logNewsListOpened() {
        analyticsWrapper.logEvent(Event.SimpleEvent(eventName = "Visit news section"))
    }

    /**
     * Both properties are sent as strings: the acknowledgement flag and the status name.
     */
    private fun logNewsItemClicked(newsModel: NewsModel) {
        analyticsWrapper.logEvent(
            Event.SimpleEvent(
                eventName = "Click on news card",
                eventProperties = mapOf(
                    "Acknowledgement needed" to "${newsModel.isAcknowledgeable}",
                    "State" to newsModel.status.toString()
                )
            )
        )
    }
}
