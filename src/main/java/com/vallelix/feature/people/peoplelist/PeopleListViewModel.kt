/*
 * Keeps the people screen's filter state and pushes each new state to observers through a
 * LiveData. Every new state is a copy of the private `current`, and publish stores it there with
 * the error cleared, so a failure reaches observers once and is not carried into later states.
 * Group lookups run as coroutines in the view model's scope. Starting a new lookup, or choosing
 * all people, cancels the one still running, so only the latest choice is published. The network
 * subscription is lazy: nothing follows the active network until something reads it.
 */
package com.vallelix.feature.people.peoplelist

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.webservice.GroupService
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.module.data.model.domain.toModel
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.viewmodel.ViewModelUiState
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Which people the people screen lists: the filter, its group as the server names it, and whether filtering applies. */
class PeopleListViewModel @Inject constructor(
    private val groupService: GroupService,
    private val networkRepositoryCo: NetworkRepositoryCo,
) : ViewModel(), ViewModelUiState<PeopleListState> {

    /**
     * What observers see; it holds no value until the first publish.
     */
    private val state = MutableLiveData<PeopleListState>()
    /**
     * The last published state without its error; each new state is copied from here.
     */
    private var current = PeopleListState()
    /**
     * The group lookup in flight, cancelled by any newer choice.
     */
    private var loading: Job? = null

    /** Follows the open network: one whose groups have kinds (business units, departments) filters people by group. */
    val networkSubscription: Job by lazy {
        // Launched on the first read only; later reads return the same job. Each network emitted
        // republishes `current` with isEnterprise, and null or empty groupTypes gives false.
        viewModelScope.launch {
            networkRepositoryCo.activeNetworkFlow.collect { network ->
                publish(current.copy(isEnterprise = !network.groupTypes.isNullOrEmpty()))
            }
        }
    }

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<PeopleListState>) = state.observe(owner, observer)

    /** The user's first business unit, or everyone when the user has none. */
    fun loadDefaultRecipient(networkEid: String) = load {
        val unit = groupService.getGroupList(networkEid, GroupsCollectionType.MY_BUSINESS_UNITS.name, null, null, 0, 1, false).firstOrNull()
        // No business unit gives filterGroup null with AllPeople; a unit gives its model with
        // DefaultRecipient.
        current.copy(filterGroup = unit?.toModel(), peopleFilterType = if (unit == null) PeopleFilterType.AllPeople else PeopleFilterType.DefaultRecipient)
    }

    fun loadFilteredGroup(filter: PeopleFilterType.Group) = load {
        // Suspends until the flow emits a network, then fetches the group by that network's eid
        // and the filter's groupEid.
        val networkEid = networkRepositoryCo.activeNetworkFlow.first().eid
        current.copy(filterGroup = groupService.getGroup(networkEid, filter.groupEid).toModel(), peopleFilterType = filter)
    }

    fun loadAllPeople() {
        // Cancelling first keeps a late lookup result from overwriting this choice.
        loading?.cancel()
        publish(current.copy(filterGroup = null, peopleFilterType = PeopleFilterType.AllPeople))
    }

    /**
     * A CancellationException is rethrown, so a cancelled lookup publishes nothing. Any other
     * exception publishes `current` with a one-shot error, which leaves the filter and group as
     * they were.
     */
    private fun load(block: suspend () -> PeopleListState) {
        loading?.cancel()
        loading = viewModelScope.launch {
            publish(
                try {
                    block()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    current.copy(error = OneShot(e))
                }
            )
        }
    }

    private fun publish(newState: PeopleListState) {
        // Observers get newState with its error, but `current` keeps it empty, so the next copy
        // does not repeat the failure.
        current = newState.copy(error = OneShot.empty())
        state.value = newState
    }
}
