/*
 * Shows a people screen whose body is a child user list, filtered by a chosen group, by all
 * people, or by a default recipient. When the view is created, the fragment gets its view model,
 * observes its state and starts a load for the current filter. Each new state shows or hides the
 * filter bar, sets its caption and swaps in a fresh child list. Tapping the filter bar opens group
 * selection, and the result becomes the new filter and triggers another load.
 */
package com.vallelix.feature.people.peoplelist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.feature.groupselection.GroupSelectionActivity
import com.vallelix.feature.groupselection.GroupSelectionCollectionType
import com.vallelix.feature.groupselection.groupSelectionLauncher
import com.vallelix.feature.user.list.UserListFragment
import com.vallelix.module.data.model.domain.GroupModel
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.view.FabState
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.argumentOrDefault
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentPeopleListBinding

class PeopleListFragment : Fragment(), Observer<PeopleListState> {
    private val binding by ViewBindingDelegate(FragmentPeopleListBinding::inflate)

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    /**
     * Read lazily on the first load or list build; the !! throws if shared storage holds no
     * network id by then.
     */
    private val networkEid by lazy { sharedStorageUtils.networkEid!! }

    /**
     * Falls back to DefaultRecipient unless newInstance or onFilterGroupSelected assigned a value.
     */
    private var filterType: PeopleFilterType by argumentOrDefault(PeopleFilterType.DefaultRecipient)

    /**
     * The result is cast to the Group extra, so any other extra type would throw a
     * ClassCastException here.
     */
    private val selectedFilterGroupLauncher by groupSelectionLauncher {
        onFilterGroupSelected(it as GroupSelectionActivity.SelectedRecipientExtra.Group)
    }

    private lateinit var userListFragment: UserListFragment
    private lateinit var viewModel: PeopleListViewModel
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the factory and storage fields are set before
        // any later lifecycle step reads them.
        AndroidSupportInjection.inject(this)

        super.onCreate(savedInstanceState)
        // Needed for onOptionsItemSelected to receive the home button press.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come first because viewModel is lateinit and the next lines use it.
        initViewModel()
        viewModel.observeUiState(viewLifecycleOwner, this)
        viewModel.networkSubscription
        loadPeople(filterType)

        binding.filterView.apply {
            setPrefix(getString(R.string.SHOWING))
            setOnClickListener {
                selectedFilterGroupLauncher.launch(
                    GroupSelectionActivity.getIntent(
                        requireContext(),
                        GroupSelectionCollectionType.PeopleFilter
                    )
                )
                // Replaces the default transition with slide animations for the launched selection
                // screen.
                activity?.apply {
                    overridePendingTransition(
                        R.anim.activity_slide_in,
                        R.anim.activity_slide_out
                    )
                }
            }
        }

        // Skipped when the host activity is not a BridgeViewModel, since the field then stays
        // null.
        fragmentBridgeViewModel?.updateActivityConfiguration(
            R.id.peopleScreen,
            getActivityConfiguration()
        )
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this, viewModelsFactory)
            .get(PeopleListViewModel::class.java)

        val parentActivity = requireActivity()
        val parentViewModelsFactory = ViewModelProvider(parentActivity, viewModelsFactory)
        // The bridge model is fetched from an activity-scoped provider, so it is shared with
        // anything else using the same activity and factory.
        if (parentActivity is BridgeViewModel) {
            fragmentBridgeViewModel =
                parentViewModelsFactory.get(FragmentBridgeViewModel::class.java)
        }
    }

    /**
     * Runs for every emitted state, and each run replaces the child list even if the group is
     * unchanged.
     */
    override fun onChanged(uiState: PeopleListState) {
        binding.filterView.setVisible(uiState.isEnterprise)
        setFilterTitle(uiState.filterGroup, uiState.peopleFilterType)
        setFragment(uiState)
        // The handler is only called when the state yields a non-null error.
        uiState.error.get(uiState)?.also { ErrorHandler.handleError(requireActivity(), it) }
    }

    /**
     * Group and DefaultRecipient both show the group name, or empty text while no group is known;
     * any other filter type leaves the text as it was.
     */
    private fun setFilterTitle(filterGroup: GroupModel?, peopleFilterType: PeopleFilterType) {
        when {
            peopleFilterType == PeopleFilterType.AllPeople -> binding.filterView.setText(getString(R.string.ALL_PEOPLE))
            peopleFilterType == PeopleFilterType.DefaultRecipient -> binding.filterView.setText(
                filterGroup?.name ?: ""
            )
            peopleFilterType is PeopleFilterType.Group -> binding.filterView.setText(
                filterGroup?.name ?: ""
            )
        }
    }

    private fun loadPeople(peopleFilterType: PeopleFilterType) {
        // Any type other than DefaultRecipient or Group, such as AllPeople, loads everyone.
        when (peopleFilterType) {
            is PeopleFilterType.DefaultRecipient ->
                viewModel.loadDefaultRecipient(networkEid)
            is PeopleFilterType.Group ->
                viewModel.loadFilteredGroup(peopleFilterType)
            else -> {
                viewModel.loadAllPeople()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button finishes the whole hosting activity instead of going back within it.
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun setFragment(peopleListState: PeopleListState) {
        // A state with no group, or a group with a null eid, gets the network-wide list; a group
        // with eid "g1" gets that group's members.
        userListFragment = when (peopleListState.filterGroup?.eid) {
            null -> UserListFragment.getNetworkUsersInstance(networkEid, true)
            else -> UserListFragment.getGroupMembersInstance(
                networkEid,
                peopleListState.filterGroup!!.eid,
                true
            )
        }

        childFragmentManager
            .beginTransaction()
            .replace(R.id.fragmentContainer, userListFragment)
            .commit()
    }

    private fun onFilterGroupSelected(selectedRecipientExtra: GroupSelectionActivity.SelectedRecipientExtra.Group) {
        val groupEid = selectedRecipientExtra.groupEid
        // The selection screen signals "all people" with this fixed id; any other id becomes a
        // Group filter with that id.
        val type = if (groupEid == "ALL_PEOPLE") {
            PeopleFilterType.AllPeople
        } else {
            PeopleFilterType.Group(groupEid)
        }

        // The filter is stored before loading, so a later view recreation loads the same filter
        // again.
        filterType = type
        loadPeople(type)
    }

    private fun getActivityConfiguration() = ActivityConfiguration(
        title = getString(R.string.MENU_ITEM_PERSONS),
        elevation = 4f,
        fabState = FabState.NONE,
        shouldShowVallelixLogo = true,
        shouldShowProfile = true
    )

    companion object {
        // A null id yields AllPeople, so this factory never produces the DefaultRecipient filter.
        fun newInstance(groupEid: String?) = PeopleListFragment().apply {
            filterType = groupEid?.let { PeopleFilterType.Group(it) } ?: PeopleFilterType.AllPeople
        }
    }
}
