/*
 * Shows one kind of group list for a network, chosen by fragment arguments that the companion
 * factories set. The fragment owns the adapter and a load-more scroll listener. It hands all
 * loading, paging, refreshing and searching to GroupsListViewModel and redraws from that model's
 * state. In search mode it also follows the activity's search view model and forwards each term.
 * The view model is initialised last in onViewCreated, after every listener and observer is in
 * place.
 */
package com.vallelix.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.error.ErrorHandler
import com.vallelix.feature.search.SearchViewModel
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.OrganizationActivity
import com.vallelix.ui.models.GroupItemUiModel
import com.vallelix.ui.state.search.SearchUiState
import com.vallelix.util.LoadMoreListener
import com.vallelix.util.argument
import com.vallelix.util.argumentOrDefault
import com.vallelix.util.argumentOrNull
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentGroupsListBinding
import nl.vallelix.vallelix.databinding.ItemSelectGroupBinding

/**
 * One list of groups (the user's, the network's, business units, departments, a group's local
 * departments, or the search screen's), paged as it scrolls and refreshed by a pull. A row opens the
 * group's screen; a business unit with departments opens them (OrganizationActivity).
 */
class GroupsListFragment : Fragment() {

    /**
     * Set by AndroidSupportInjection in onAttach; it builds both the list's view model and the
     * search view model.
     */
    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private val binding by ViewBindingDelegate(FragmentGroupsListBinding::inflate)
    private var networkEid: String by argument()
    private var groupsType: GroupsCollectionType by argument()
    /**
     * Only ofMyLocalDepartments sets this and isAdmin; every other list leaves them null and
     * false.
     */
    private var parentEid: String? by argumentOrNull()
    private var isAdmin: Boolean by argumentOrDefault(false)
    private lateinit var viewModel: GroupsListViewModel
    private val adapter = GroupsAdapter { onGroupClicked(it) }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so the factory is ready before any view is
        // created.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so each list on a screen gets its own view model.
        viewModel = ViewModelProvider(this, viewModelsFactory)[GroupsListViewModel::class.java]
        // The listener calls loadMore as the list scrolls; the state observer below tells it
        // whether a load is running and whether more pages remain.
        val loadMoreListener = LoadMoreListener(adapter) { viewModel.loadMore() }
        binding.groupsList.layoutManager = LinearLayoutManager(requireContext())
        binding.groupsList.adapter = adapter
        binding.groupsList.addOnScrollListener(loadMoreListener)
        binding.groupsRefresh.setOnRefreshListener { viewModel.refresh() }

        viewModel.state.observe(viewLifecycleOwner) { state ->
            adapter.items = state.items
            // Feeds the listener the loading flag and whether pages remain, which it uses to
            // decide on further loadMore calls.
            loadMoreListener.setLoading(state.isLoading)
            loadMoreListener.setHasMore(!state.isLastPage)
            // The pull spinner follows any loading, page loads included.
            binding.groupsRefresh.isRefreshing = state.isLoading
            // The empty text shows only once loading has ended with no items, so it does not
            // appear during a load.
            binding.groupsEmpty.isVisible = !state.isLoading && state.items.isEmpty()
            state.error.consume(state) { ErrorHandler.handleError(activity, it) }
        }
        // Only the search list listens for search terms. It reads the activity's SearchViewModel,
        // so it shares one instance with the activity's other fragments.
        if (groupsType == GroupsCollectionType.SEARCH) {
            binding.groupsEmpty.setText(R.string.GENERIC_SEARCH_NOTHING_FOUND)
            ViewModelProvider(requireActivity(), viewModelsFactory)[SearchViewModel::class.java]
                .observeUiState(viewLifecycleOwner) { searchState ->
                    when (searchState) {
                        is SearchUiState.Search -> viewModel.search(searchState.searchTerm)
                        // A cleared search passes null to the list's search.
                        SearchUiState.ClearedSearch -> viewModel.search(null)
                    }
                }
        }
        // Runs on every view creation, including after a configuration change, and passes the same
        // arguments each time.
        viewModel.init(networkEid, groupsType, parentEid, isAdmin)
    }

    private fun onGroupClicked(group: GroupItemUiModel) {
        startActivity(
            if (group.groupType == "business_unit" && group.hasChildren) {
                OrganizationActivity.getStartIntent(requireContext(), networkEid, group)
            } else {
                GroupActivity.getStartIntent(requireContext(), networkEid, group.eid)
            }
        )
    }

    /**
     * Replaces its whole list on each state and redraws every row through notifyDataSetChanged.
     */
    private class GroupsAdapter(private val onClick: (GroupItemUiModel) -> Unit) : RecyclerView.Adapter<GroupsAdapter.Holder>() {
        var items: List<GroupItemUiModel> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        class Holder(val binding: ItemSelectGroupBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemSelectGroupBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) = with(holder.binding) {
            val group = items[position]
            textMainText.text = group.name
            textSubText.text = group.description.orEmpty()
            // The avatar shows the name's first character, or nothing for an empty name.
            textAvatar.text = group.name.take(1)
            // The selection tick in the row layout is always hidden in this list.
            selectedImageView.isVisible = false
            // The arrow marks exactly the rows that open the organization screen, using the same
            // test as onGroupClicked.
            imgNext.isVisible = group.hasChildren && group.groupType == "business_unit"
            root.setOnClickListener { onClick(group) }
        }
    }

    companion object {
        /**
         * Sets only the two required arguments; parentEid and isAdmin keep their defaults.
         */
        private fun of(networkEid: String, type: GroupsCollectionType) = GroupsListFragment().apply {
            this.networkEid = networkEid
            this.groupsType = type
        }

        @JvmStatic
        fun ofMyGroups(networkEid: String) = of(networkEid, GroupsCollectionType.MY_GROUPS)

        @JvmStatic
        fun ofMyBasicGroups(networkEid: String) = of(networkEid, GroupsCollectionType.MY_BASIC_GROUPS)

        @JvmStatic
        fun ofNetwork(networkEid: String) = of(networkEid, GroupsCollectionType.NETWORK_GROUPS)

        @JvmStatic
        fun ofMyEnterpriseGroups(networkEid: String) = of(networkEid, GroupsCollectionType.MY_BUSINESS_UNITS)

        @JvmStatic
        fun ofMyEnterpriseTeams(networkEid: String) = of(networkEid, GroupsCollectionType.MY_DEPARTMENTS)

        @JvmStatic
        fun ofSearch(networkEid: String) = of(networkEid, GroupsCollectionType.SEARCH)

        /** The departments under [groupEid]; its admin sees all of them, others their own. */
        @JvmStatic
        fun ofMyLocalDepartments(networkEid: String, groupEid: String, isAdmin: Boolean) =
            of(networkEid, GroupsCollectionType.LOCAL_DEPARTMENTS).apply {
                // Adds the parent group and the admin flag on top of the common arguments.
                parentEid = groupEid
                this.isAdmin = isAdmin
            }
    }
}
