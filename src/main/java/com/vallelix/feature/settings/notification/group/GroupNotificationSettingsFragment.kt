/*
 * Shows the groups of one collection type for one network, each with a notification switch, plus
 * header rows whose switch covers a whole collection. When the view is created, it builds a
 * delegate adapter and a load-more scroll listener, then observes the view model's UI state. That
 * state drives the title, the rows, errors, the paging flags and the progress bar. Search terms
 * come from an activity-scoped SearchViewModel and are debounced, then kept in searchQuery so
 * later pages use the same filter. Switch changes go back to the view model, and a tap on a row
 * opens the group screen.
 */
package com.vallelix.feature.settings.notification.group

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.isVisible
import com.vallelix.feature.search.SearchViewModel
import com.vallelix.feature.settings.notification.TitleListener
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.ui.DividerItemDecoration
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.state.UiState
import com.vallelix.ui.state.search.SearchUiState
import com.vallelix.ui.view.Debouncer
import com.vallelix.util.argument
import com.vallelix.util.LoadMoreListener
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentGroupNotificationSettingsBinding

class GroupNotificationSettingsFragment : Fragment() {
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private val binding by ViewBindingDelegate(FragmentGroupNotificationSettingsBinding::inflate)

    private var networkEid by argument<String>()
    private var groupsType by argument<GroupsCollectionType>()
    private lateinit var settingsAdapter: DelegatableAdapter
    private lateinit var loadMoreListener: LoadMoreListener

    private lateinit var viewModel: GroupNotificationSettingsViewModel
    private var titleListener: TitleListener? = null

    private var searchQuery = ""
    /**
     * When the debouncer fires, the term is stored first and the reload then uses it. A null term
     * becomes an empty query, so loadMore never receives null.
     */
    private val searchDebouncer = object : Debouncer<String>(400) {
        override fun onActivated(value: String?) {
            searchQuery = value.orEmpty()
            viewModel.loadGroups(networkEid, groupsType, searchQuery)
        }
    }

    /**
     * onViewCreated reads networkEid and groupsType, and each of these factories sets both,
     * pairing the network with one fixed collection type.
     */
    companion object {
        fun ofMyDepartments(networkEid: String) = GroupNotificationSettingsFragment().apply {
            this.networkEid = networkEid
            this.groupsType = GroupsCollectionType.MY_DEPARTMENTS_STRUCTURED
        }

        fun ofMyBusinessUnits(networkEid: String) = GroupNotificationSettingsFragment().apply {
            this.networkEid = networkEid
            this.groupsType = GroupsCollectionType.MY_BUSINESS_UNITS_STRUCTURED
        }

        fun ofMyBasicGroups(networkEid: String) = GroupNotificationSettingsFragment().apply {
            this.networkEid = networkEid
            this.groupsType = GroupsCollectionType.MY_BASIC_GROUPS_STRUCTURED
        }

        fun ofSearchMyBasicGroups(networkEid: String) = GroupNotificationSettingsFragment().apply {
            this.networkEid = networkEid
            this.groupsType = GroupsCollectionType.MY_BASIC_GROUPS_SEARCH
        }

        fun ofSearchMyBusinessUnits(networkEid: String) = GroupNotificationSettingsFragment().apply {
            this.networkEid = networkEid
            this.groupsType = GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH
        }

        fun ofSearchMyDepartments(networkEid: String) = GroupNotificationSettingsFragment().apply {
            this.networkEid = networkEid
            this.groupsType = GroupsCollectionType.MY_DEPARTMENTS_SEARCH
        }
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so viewModelFactory is already set when
        // onViewCreated builds both view models.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
        // The host may not implement TitleListener; the listener is then null and showTitle drops
        // titles silently.
        titleListener = context as? TitleListener
    }

    override fun onDetach() {
        // Clearing the listener means the fragment keeps no reference to the host after detaching.
        titleListener = null
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        settingsAdapter = DelegatableAdapter()
        // A header switch sends the collection type from its own header item and passes no
        // groupEid. The change therefore targets a collection, not a single group.
        settingsAdapter.addDelegate(
            GroupNotificationHeaderDelegate(onItemCheckedChange = { headerItem ->
                viewModel.configureNotification(
                    networkEid = networkEid,
                    groupsCollectionType = headerItem.groupCollectionType,
                    notificationStatus = headerItem.notificationStatus,
                )
            }),
        )
        // A row switch sends its groupEid together with the fragment's own groupsType, so the view
        // model knows which collection the group belongs to.
        settingsAdapter.addDelegate(
            GroupNotificationSettingDelegate(
                onItemCheckedChange = { groupNotificationItem ->
                    viewModel.configureNotification(
                        networkEid = networkEid,
                        groupEid = groupNotificationItem.groupEid,
                        notificationStatus = groupNotificationItem.notificationStatus,
                        groupsCollectionType = groupsType,
                    )
                },
                onItemCLick = { groupNotificationItem ->
                    onGroupClicked(groupNotificationItem)
                },
            ),
        )
        // The next page starts at the number of rows already in the adapter: with 20 rows shown,
        // listSize is 20. The current searchQuery is sent along so filtered paging stays filtered.
        loadMoreListener = LoadMoreListener(
            adapter = settingsAdapter,
            loadMore = {
                viewModel.loadMore(
                    networkEid = networkEid,
                    groupsCollectionType = groupsType,
                    listSize = settingsAdapter.items.size,
                    searchQuery = searchQuery,
                )
            },
        )

        binding.groupNotificationSettingsList.apply {
            layoutManager = LinearLayoutManager(requireContext())
            itemAnimator = DefaultItemAnimator()
            setHasFixedSize(true)
            adapter = settingsAdapter

            DividerItemDecoration(
                context,
                R.id.groupNotificationName,
            ).apply {
                divider?.setTint(requireContext().getColorCompat(R.color.grey_600))
                addItemDecoration(this)
            }

            addOnScrollListener(loadMoreListener)
        }

        // The view model is scoped to this fragment. It is created only after settingsAdapter and
        // loadMoreListener exist, because the observer below uses both of them.
        viewModel = ViewModelProvider(this, viewModelFactory)[GroupNotificationSettingsViewModel::class.java]
        viewModel.observeUiState(viewLifecycleOwner) { uiState ->
            showTitle(uiState.title)
            showList(uiState.items)
            showError(uiState.error.get(uiState))
            // hasMore is the inverse of isLastPage. The loading flag is set on the listener as
            // well as on the progress bar.
            loadMoreListener.setHasMore(!uiState.isLastPage)
            loadMoreListener.setLoading(uiState.isLoading)
            showLoading(uiState.isLoading)
        }

        // initGroups starts the first load without a query. The search path later calls loadGroups
        // instead.
        viewModel.initGroups(networkEid, groupsType)

        // This view model is scoped to the activity, so the search state it holds is the
        // activity's, not this fragment's.
        val searchViewModel = ViewModelProvider(requireActivity(), viewModelFactory)[SearchViewModel::class.java]
        searchViewModel.observeUiState(viewLifecycleOwner) {
            handleSearchState(it)
        }
    }

    private fun showLoading(isLoading: Boolean) {
        binding.horizontalProgressBarLayout.isVisible = isLoading
    }

    private fun showTitle(title: String) {
        titleListener?.updateTitle(title)
    }

    private fun onGroupClicked(item: GroupNotificationUiModel.GroupNotificationItemUiModel) {
        startActivity(
            GroupActivity.getStartIntent(
                context = requireContext(),
                networkEid = networkEid,
                groupEid = item.groupEid,
            ),
        )
    }

    private fun handleSearchState(searchUiState: UiState) {
        // Only SearchUiState values matter here; every other UiState is ignored.
        if (searchUiState !is SearchUiState) {
            return
        }

        when (searchUiState) {
            SearchUiState.ClearedSearch -> {
                // A cleared search reloads without a query, and searchQuery is reset so loadMore
                // pages without a filter too.
                searchQuery = ""
                viewModel.loadGroups(networkEid, groupsType)
            }
            is SearchUiState.Search -> {
                // Typed terms go through the debouncer, while ClearedSearch above reloads at once
                // without waiting.
                searchDebouncer.debounce(searchUiState.searchTerm)
            }
            else -> {
                // do nothing
            }
        }
    }

    private fun showError(error: Throwable?) {
        // A null error does nothing. A non-null error is reported through ErrorHandler against the
        // activity.
        error?.let {
            ErrorHandler.handleError(requireActivity(), error)
            // the rows equal the shown ones, so no diff redraws a switch the user flipped
            settingsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The diff compares the adapter's current items, cast to the group model list, against the new
     * list.
     */
    private fun showList(items: List<GroupNotificationUiModel>) {
        settingsAdapter.apply {
            setItemsWithDiffs(
                items = items,
                diffCallback = GroupNotificationSettingsDiffCallback(
                    oldData = this.items as List<GroupNotificationUiModel>,
                    newData = items,
                ),
            )
        }

        // The loading layout is hidden on every state, even one with no rows. Afterwards exactly
        // one of the empty layout and the list is visible, depending on whether items is empty.
        binding.groupNotificationSettingsLoadingLayout.isVisible = false
        binding.groupNotificationSettingsEmptyLayout.isVisible = items.isNullOrEmpty()
        binding.groupNotificationSettingsList.isVisible = !items.isNullOrEmpty()
    }
}
