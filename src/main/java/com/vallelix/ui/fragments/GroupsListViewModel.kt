/*
 * Keeps one paged list of groups in a LiveData state. init fixes the request parameters once, and
 * search, refresh and loadMore all go through fetch. fetch cancels any running request, marks the
 * state as loading, and launches a coroutine that asks the service for a page starting at the
 * offset of the items shown. search and refresh start again from an empty list, while loadMore
 * appends to what is shown. A page shorter than PAGE_SIZE marks the last page, and a failure keeps
 * the items and records a one-shot error.
 */
package com.vallelix.ui.fragments

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.webservice.GroupService
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.ui.models.GroupItemUiModel
import com.vallelix.ui.models.toItemUiModel
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** One list of groups from the server, a page at a time, filtered by the search term. */
class GroupsListViewModel @Inject constructor(private val groupService: GroupService) : ViewModel() {

    data class GroupsListState(
        val items: List<GroupItemUiModel> = emptyList(),
        val isLoading: Boolean = false,
        val isLastPage: Boolean = false,
        val error: OneShot<Throwable> = OneShot.empty(),
    )

    /**
     * The initial state is set at construction, so loadMore and fetch find a value when they read
     * it with !!.
     */
    val state = MutableLiveData(GroupsListState())

    private lateinit var networkEid: String
    private lateinit var type: GroupsCollectionType
    private var parentEid: String? = null
    private var all = false
    private var query: String? = null
    private var job: Job? = null

    /** Loads the first page once; a recreated view keeps what is loaded. */
    fun init(networkEid: String, type: GroupsCollectionType, parentEid: String?, all: Boolean) {
        // networkEid doubles as the loaded-already flag, so a second init call is ignored even
        // when its arguments differ.
        if (this::networkEid.isInitialized) return
        this.networkEid = networkEid
        this.type = type
        this.parentEid = parentEid
        this.all = all
        fetch(emptyList())
    }

    fun search(query: String?) {
        // Repeating the same term, null included, sends no new request.
        if (query == this.query) return
        this.query = query
        fetch(emptyList())
    }

    fun refresh() = fetch(emptyList())

    fun loadMore() {
        val current = state.value!!
        // No request starts while one is loading or after a short page; search and refresh skip
        // this check and cancel the running job instead.
        if (current.isLoading || current.isLastPage) return
        fetch(current.items)
    }

    private fun fetch(shown: List<GroupItemUiModel>) {
        // Cancelling first stops an older response from overwriting the state of a newer request.
        job?.cancel()
        // The shown items are replaced at once, so a new search empties the list before its
        // results arrive.
        state.value = state.value!!.copy(items = shown, isLoading = true)
        job = viewModelScope.launch {
            state.value = try {
                // The offset is the count already shown: with 40 items shown, this asks for 20
                // from offset 40.
                val page = groupService.getGroupList(networkEid, type.name, parentEid, query, shown.size, PAGE_SIZE, all)
                // The state is built fresh, so loading ends and any earlier error is dropped; 13
                // results, fewer than 20, mark the last page.
                GroupsListState(shown + page.map { it.toItemUiModel() }, isLastPage = page.size < PAGE_SIZE)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled fetch is not recorded as an error.
                throw e
            } catch (e: Exception) {
                state.value!!.copy(isLoading = false, error = OneShot(e))
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
