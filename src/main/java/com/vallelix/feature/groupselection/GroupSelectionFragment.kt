package com.vallelix.feature.groupselection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.feature.groupselection.adapter.GroupSelectionAdapterDelegate
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.ui.models.GroupSelectionUiModel
import com.vallelix.util.SharedStorageUtils
import com.vallelix.api.webservice.GroupService
import com.vallelix.module.data.model.domain.toModel
import com.vallelix.error.ErrorHandler
import dagger.android.support.AndroidSupportInjection
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import javax.inject.Inject
import nl.vallelix.vallelix.databinding.FragmentGroupSelectionBinding

/** One level of the group picker: the network and its groups, or the subgroups of `groupEid`; searchable by name. */
class GroupSelectionFragment : Fragment() {

    @Inject lateinit var groupService: GroupService
    @Inject lateinit var groupRepository: GroupRepository
    @Inject lateinit var sharedStorageUtils: SharedStorageUtils

    /**
     * The list is driven only by the repository flow below; load only saves to it.
     */
    private val adapter = DelegatableAdapter()
    private var loading: Job? = null
    /**
     * Null at the first level; deeper levels get groupEid from the self navigation.
     */
    private val parentEid: String? get() = arguments?.getString("groupEid")

    override fun onAttach(context: android.content.Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentGroupSelectionBinding.inflate(inflater, container, false)
        adapter.addDelegate(GroupSelectionAdapterDelegate(::onGroupClick))
        binding.groupsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.groupsRecyclerView.adapter = adapter
        binding.groupSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Every keystroke and every submit reloads, and each load cancels the one before.
            override fun onQueryTextSubmit(query: String) = true.also { load(query) }
            override fun onQueryTextChange(query: String) = true.also { load(query) }
        })
        viewLifecycleOwner.lifecycleScope.launch {
            // Stored groups show at once, and the list updates when load saves fresh ones.
            // Collection ends with the view.
            groupRepository.getGroupsFlow(GroupsCollectionType.RECIPIENTS, parentEid).collect { groups ->
                adapter.setItems(groups.map {
                    GroupSelectionUiModel(
                        it.eid, it.name, it.description, it.avatarUrl, if (it.type == GroupType.NETWORK) "\uf0ac" else "\uf0c0",
                        it.type, it.hasChildren, enabled = true, isSelected = false
                    )
                })
            }
        }
        // The first load is unfiltered.
        load(null)
        return binding.root
    }

    private fun load(query: String?) {
        // With no open network nothing is fetched, and only stored groups show.
        val networkEid = sharedStorageUtils.networkEid ?: return
        // Every query saves under the same key (RECIPIENTS, parentEid), so the older load is
        // cancelled to keep the latest query's groups.
        loading?.cancel()
        loading = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A blank query is sent as null, so "  " lists everything.
                val groups = groupService.getGroups(networkEid, parentEid, query?.ifBlank { null }).map { it.toModel() }
                groupRepository.saveGroups(GroupsCollectionType.RECIPIENTS, parentEid, groups)
            } catch (e: Exception) {
                // A cancelled load reports no error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                ErrorHandler.handleError(activity, e)
            }
        }
    }

    /** A group with subgroups opens them; the chevron-less rows are picked. */
    private fun onGroupClick(group: GroupSelectionUiModel) {
        // A row for the current parent is picked rather than reopened. The host must be
        // GroupSelectionActivity, since the cast below throws otherwise.
        if (group.hasChildren && group.eid != parentEid) {
            findNavController().navigate(GroupSelectionFragmentDirections.actionSelectGroupsFragmentSelf(group.eid))
        } else {
            (requireActivity() as GroupSelectionActivity).select(GroupSelectionActivity.SelectedRecipientExtra.Group(group.eid, group.type, group.name))
        }
    }
}
