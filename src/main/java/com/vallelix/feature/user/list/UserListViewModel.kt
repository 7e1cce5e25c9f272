/*
 * Keeps a paged list of users for one query (network, group, parent, RSVP filter, search term,
 * collection type) and gets each page through GetUsersUseCase. init stores the query and loads the
 * first page. Refresh, search and the resume path clear the list so the next request starts at
 * offset 0. Lazy loading asks for the next page, using the current list size as the offset. UI
 * state and one-shot events reach observers through LiveData, and init must run before any load or
 * click handler because networkEid and collectionType are lateinit.
 */
package com.vallelix.feature.user.list

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.domain.toModel
import com.vallelix.module.data.model.domain.UserModel
import com.vallelix.ui.event.Event
import com.vallelix.ui.event.EventObserver
import com.vallelix.ui.event.user.UserListEvents
import com.vallelix.ui.state.UiState
import com.vallelix.usecase.GetUsersUseCase
import com.vallelix.usecase.StringProvider
import com.vallelix.viewmodel.ViewModelUiEvents
import com.vallelix.viewmodel.ViewModelUiState

class UserListViewModel(
    private val fetchUsersUseCase: GetUsersUseCase,
    internal val stringProvider: StringProvider,
) : ViewModel(),
    ViewModelUiState<UiState>,
    ViewModelUiEvents<UserListEvents> {

    /**
     * Read by every fetch and click handler, so calling any of them before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var networkEid: String
    private var groupId: String? = null
    private var parentId: String? = null
    private var rsvpFilter: MessageResponse.RsvpStatus? = null
    private var searchTerm: String? = null

    internal lateinit var collectionType: GetUsersUseCase.UsersCollectionType
    internal val uiState = MutableLiveData<UiState>()
    private val eventsState = MutableLiveData<Event<UserListEvents>>()
    /**
     * Its size is the offset of the next page request, so clearing it makes the next fetch start
     * again from the first user.
     */
    internal val usersList = mutableListOf<UserResponse>()

    fun init(
        collectionType: GetUsersUseCase.UsersCollectionType,
        networkEid: String,
        groupId: String?,
        parentId: String?,
        rsvpFilter: MessageResponse.RsvpStatus?
    ) {
        this.networkEid = networkEid
        this.groupId = groupId
        this.parentId = parentId
        this.rsvpFilter = rsvpFilter
        this.collectionType = collectionType
        usersList.clear()
        getUsers()
    }

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<UiState>) {
        uiState.observe(owner) { observer.onChanged(it) }
    }

    override fun observeEvents(owner: LifecycleOwner, observer: EventObserver<UserListEvents>) {
        eventsState.observe(owner) {
            observer.onChanged(it)
        }
    }

    fun onResume() {
        // Reloads on resume only when the current state is DisplayTerms, and reloads from the
        // start.
        if (uiState.value is UserListUiState.DisplayTerms) {
            usersList.clear()
            getUsers()
        }
    }

    fun onSwipeToRefresh() {
        usersList.clear()
        getUsers()
    }

    fun onLazyLoadTriggered() {
        // Ignores the trigger while a request is in flight or once everything is loaded, so the
        // same page is not requested twice.
        when (uiState.value) {
            is UserListUiState.Loading -> return
            is UserListUiState.AllUsersLoaded -> return
        }
        if (usersList.isEmpty()) return // if list is not initialized, do not try to load more items
        getUsers()
    }

    fun onUserClicked(user: UserResponse) {
        val model = user.toModel()
        if (model.userState == UserModel.UserState.ANONYMIZED) {
            eventsState.value = Event(UserListEvents.BlockNavigateToAnonymizedUser)
        } else {
            eventsState.value = Event(
                UserListEvents.NavigateToUserDetail(networkEid, model.eid)
            )
        }
    }

    fun onChatClicked(user: UserResponse) {
        eventsState.value = Event(
            UserListEvents.NavigateToConversation(networkEid, user.toModel().eid)
        )
    }

    fun search(searchTerm: String) = fetchSearch(searchTerm)

    fun clearSearch() = fetchSearch(null)

    fun getEventsState() = eventsState

    private fun fetchSearch(searchTerm: String?) {
        // Repeating the same term, or clearing when no search is active (null == null), does
        // nothing.
        if (searchTerm == this.searchTerm) return
        this.searchTerm = searchTerm
        usersList.clear()
        getUsers(
            true // trigger reset when searching
        )
    }

    private fun getUsers(
        resetList: Boolean = false
    ) {
        // Set before the request so that onLazyLoadTriggered ignores scroll triggers until the
        // state changes again.
        uiState.value = UserListUiState.Loading
        // For example, with 40 users loaded, this asks for up to 20 users starting at offset 40.
        fetchUsersUseCase.getUsers(
            networkEid,
            groupId,
            parentId,
            rsvpFilter,
            searchTerm,
            collectionType,
            usersList.size,
            LOADING_COUNT,
            GetUsersCallback(
                resetList,
                this
            )
        )
    }

    companion object {
        private const val LOADING_COUNT = 20
    }
}
