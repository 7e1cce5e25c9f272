/*
 * A user picker holding the selected users and a paged list of users from LoadUsersUseCase. init
 * runs once, loadData restarts at page 1 for a query, and loadMore appends the next page. All
 * three go through load, which cancels any request still running, so only the latest one writes
 * the list. The filters given to loadData are stored and reused by later loadMore calls. Selection
 * changes raise a one-time selectionChanged, and each finished page raises checkLoadMore.
 */
package com.vallelix.viewmodel.selectusers

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.ui.models.UserUiModel
import com.vallelix.usecase.LoadUsersUseCase
import com.vallelix.viewmodel.rx.OneShot
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import javax.inject.Inject

/** The user picker: the selected users, and the network's users page by page (searchable). */
data class SelectUsersState(
    val selectedUsers: List<UserUiModel> = emptyList(),
    val allUsers: List<UserUiModel> = emptyList(),
    val isLoading: Boolean = false,
    val hasMore: Boolean = false,
    val error: OneShot<Throwable> = OneShot.empty(),
    val checkLoadMore: OneShot<Unit> = OneShot.empty(),
    val selectionChanged: OneShot<Unit> = OneShot.empty(),
) {
    /**
     * True as soon as one user is selected.
     */
    val hasParticipant: Boolean get() = selectedUsers.isNotEmpty()
}

class SelectUsersViewModel @Inject constructor(private val loadUsersUseCase: LoadUsersUseCase) : ViewModel() {

    private val state = MutableLiveData(SelectUsersState())
    /**
     * The number of the last page that loaded. It is set only on success, so a failed loadMore
     * asks for the same page again.
     */
    private var page = 1
    private var loading: Job? = null
    private var filteredEids: List<String> = emptyList()
    private var excludeCurrentUser = true
    /**
     * Set by the first init; later init calls return without loading.
     */
    private var started = false

    fun observeUiState(owner: LifecycleOwner, observer: Observer<SelectUsersState>) = state.observe(owner, observer)

    /** The first page, with the users of [preSelectedEids] found in it selected. */
    fun init(networkEid: String, filteredEids: List<String>, preSelectedEids: List<String>, excludeCurrentUser: Boolean,
             insertCurrentUser: Boolean, taskAuthorsInfo: TaskAuthorsInfo?) {
        if (started) return
        started = true
        loadData(networkEid, null, filteredEids, excludeCurrentUser, insertCurrentUser, taskAuthorsInfo, preSelectedEids)
    }

    fun loadData(networkEid: String, query: String?, filteredEids: List<String>, excludeCurrentUser: Boolean,
                 insertCurrentUser: Boolean, taskAuthorsInfo: TaskAuthorsInfo?, preSelectedEids: List<String> = emptyList()) {
        this.filteredEids = filteredEids
        this.excludeCurrentUser = excludeCurrentUser
        // Selected users from preSelectedEids are added only when they appear in this first page
        // and are not already selected. For example, with preselected [a, b] and a page holding
        // only a, just a is added. The page replaces allUsers.
        load(networkEid, query, 1) { users ->
            val selected = users.filter { it.eid in preSelectedEids && current.selectedUsers.none { s -> s.eid == it.eid } }
            current.copy(allUsers = users, selectedUsers = current.selectedUsers + selected)
        }
    }

    fun loadMore(networkEid: String, query: String?, taskAuthorsInfo: TaskAuthorsInfo?) {
        // Returns while a request runs or after the server reported no further pages.
        if (current.isLoading || !current.hasMore) return
        // Uses the filter and exclusion settings stored by the last loadData.
        load(networkEid, query, page + 1) { users -> current.copy(allUsers = current.allUsers + users) }
    }

    fun toggleSelection(user: UserUiModel) {
        // Matches by eid: a user already selected is removed, any other user is appended.
        val selected = if (current.selectedUsers.any { it.eid == user.eid }) current.selectedUsers.filter { it.eid != user.eid }
        else current.selectedUsers + user
        state.value = current.copy(selectedUsers = selected, selectionChanged = OneShot(Unit))
    }

    fun clearEntireSelection() {
        state.value = current.copy(selectedUsers = emptyList(), selectionChanged = OneShot(Unit))
    }

    private val current get() = state.value!!

    /**
     * merge runs once the response arrives and reads the state at that moment, so selection
     * changes made meanwhile are kept.
     */
    private fun load(networkEid: String, query: String?, page: Int, merge: (List<UserUiModel>) -> SelectUsersState) {
        loading?.cancel()
        state.value = current.copy(isLoading = true)
        loading = viewModelScope.launch {
            try {
                val answer = loadUsersUseCase.execute(networkEid, query, page, filteredEids, excludeCurrentUser)
                // The page counter moves only after the use case returned.
                this@SelectUsersViewModel.page = page
                // After merge, the copy sets isLoading and hasMore from the answer, whatever merge
                // produced.
                state.value = merge(answer.items.map { it.toUiModel() }).copy(isLoading = false, hasMore = answer.hasMore, checkLoadMore = OneShot(Unit))
            } catch (e: Exception) {
                // A load cancelled by a newer one rethrows here, so it neither reports an error
                // nor clears the isLoading flag that the newer load set.
                if (e is kotlinx.coroutines.CancellationException) throw e
                state.value = current.copy(isLoading = false, error = OneShot(e))
            }
        }
    }

    /**
     * The display name is fullName, else login, else an empty string.
     */
    private fun UserResponse.toUiModel() = UserUiModel(eid, fullName ?: login.orEmpty())
}
