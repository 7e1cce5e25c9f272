/*
 * Holds one live state with the group rows of a kind, built page by page by fetch, and saves
 * switches through configureNotification. A fetch starts from the rows given to it, cancels the
 * fetch before it, and shows those rows as loading. It then appends the next page, or keeps the
 * rows with an error. After a successful save, the rows are updated locally instead of reloaded,
 * and the header follows whether every group row is on. Network id and kind come with every call;
 * neither is stored here.
 */
package com.vallelix.feature.settings.notification.group

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.webservice.GroupService
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.usecase.StringProvider
import com.vallelix.viewmodel.ViewModelUiState
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import nl.vallelix.spar.R

data class GroupNotificationSettingsState(
    val title: String,
    val items: List<GroupNotificationUiModel>,
    val error: OneShot<Throwable> = OneShot.empty(),
    val isLastPage: Boolean = false,
    val isLoading: Boolean = false,
)

/**
 * The user's groups of one kind with their notification switches, paged and searched; the structured
 * lists start with a switch for all of them. Switches are saved on the server.
 */
class GroupNotificationSettingsViewModel @Inject constructor(
    private val groupService: GroupService,
    private val stringProvider: StringProvider,
) : ViewModel(), ViewModelUiState<GroupNotificationSettingsState> {

    /**
     * Null until the first fetch, which is how initGroups loads only once, for example across a
     * rotation.
     */
    private val state = MutableLiveData<GroupNotificationSettingsState>()
    /**
     * The running fetch; each new fetch cancels it first.
     */
    private var job: Job? = null

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<GroupNotificationSettingsState>) = state.observe(owner, observer)

    fun initGroups(networkEid: String, groupsCollectionType: GroupsCollectionType) {
        if (state.value == null) loadGroups(networkEid, groupsCollectionType)
    }

    /**
     * Starts from an empty list, for a new search or a reload.
     */
    fun loadGroups(networkEid: String, groupsCollectionType: GroupsCollectionType, searchQuery: String = "") =
        fetch(networkEid, groupsCollectionType, emptyList(), searchQuery)

    /** [listSize] counts the rows shown, the header too. */
    fun loadMore(networkEid: String, groupsCollectionType: GroupsCollectionType, listSize: Int, searchQuery: String) {
        val current = state.value ?: return
        // listSize is only checked for 0; the offset comes from the rows in the state.
        if (current.isLoading || current.isLastPage || listSize == 0) return
        fetch(networkEid, groupsCollectionType, current.items, searchQuery)
    }

    /**
     * groupEid null saves the status for all groups of the kind, as the header does; otherwise
     * only that group's status is saved.
     */
    fun configureNotification(
        networkEid: String,
        groupsCollectionType: GroupsCollectionType,
        notificationStatus: Boolean,
        groupEid: String? = null,
    ) {
        viewModelScope.launch {
            val request = GroupService.NotificationSwitchRequest(notificationStatus)
            // With no state yet, nothing is sent.
            state.value ?: return@launch
            try {
                if (groupEid == null) {
                    groupService.setGroupsNotifications(networkEid, groupsCollectionType.name, request)
                } else {
                    groupService.setGroupNotifications(networkEid, groupEid, request)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope still stops the coroutine instead of
                // showing an error.
                throw e
            } catch (e: Exception) {
                // the rows show what is saved: the flipped switch goes back
                val current = state.value ?: return@launch
                // A new state is set with the same rows and the error, so observers run again.
                state.value = current.copy(items = current.items.toList(), error = OneShot(e))
                return@launch
            }
            val current = state.value ?: return@launch
            // Example: turning the header off (groupEid null) sets every group row off; turning
            // one group on sets only that row.
            val rows = current.items.map {
                if (it is GroupNotificationUiModel.GroupNotificationItemUiModel && (groupEid == null || it.groupEid == groupEid)) {
                    it.copy(notificationStatus = notificationStatus)
                } else {
                    it
                }
            }
            // The header is on only when all group rows are on; with no group rows, all gives
            // true.
            val allOn = rows.filterIsInstance<GroupNotificationUiModel.GroupNotificationItemUiModel>().all { it.notificationStatus }
            state.value = current.copy(items = rows.map { if (it is GroupNotificationUiModel.HeaderItem) it.copy(notificationStatus = allOn) else it })
        }
    }

    private fun fetch(networkEid: String, type: GroupsCollectionType, shown: List<GroupNotificationUiModel>, query: String) {
        job?.cancel()
        val title = stringProvider.getStringById(R.string.GROUP_NOTIFICATIONS_TITLE, kindName(type))
        // The loading state keeps the rows but drops any earlier error and last-page mark.
        state.value = GroupNotificationSettingsState(title, shown, isLoading = true)
        job = viewModelScope.launch {
            state.value = try {
                // Only group rows count, not the header: a header plus 20 groups gives offset 20,
                // while the list size is 21.
                val offset = shown.count { it is GroupNotificationUiModel.GroupNotificationItemUiModel }
                // An empty query is sent as null.
                val page = groupService.getGroupNotifications(networkEid, type.name, query.ifEmpty { null }, offset, PAGE_SIZE)
                val rows = page.items.map { GroupNotificationUiModel.GroupNotificationItemUiModel(it.groupEid, it.name, it.enabled) }
                // A header comes only on the first page (nothing shown yet), only for the
                // _STRUCTURED kinds, and only when the page has groups. Its switch starts from the
                // server's allEnabled.
                val header = if (shown.isEmpty() && type.name.endsWith("_STRUCTURED") && rows.isNotEmpty()) {
                    listOf(GroupNotificationUiModel.HeaderItem(type, stringProvider.getStringById(R.string.GROUP_NOTIFICATIONS_ALL, kindName(type)), page.allEnabled))
                } else {
                    emptyList()
                }
                GroupNotificationSettingsState(title, header + shown + rows, isLastPage = !page.hasMore)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure keeps the rows and marks the last page, so loadMore stops until
                // loadGroups starts over.
                GroupNotificationSettingsState(title, shown, OneShot(e), isLastPage = true)
            }
        }
    }

    private fun kindName(type: GroupsCollectionType) = stringProvider.getStringById(
        when (type) {
            // The search kinds share their structured kind's name; every other kind uses the
            // generic groups label.
            GroupsCollectionType.MY_BUSINESS_UNITS_STRUCTURED, GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH -> R.string.NOTIFICATION_TITLE_business_unit
            GroupsCollectionType.MY_DEPARTMENTS_STRUCTURED, GroupsCollectionType.MY_DEPARTMENTS_SEARCH -> R.string.NOTIFICATION_TITLE_department
            else -> R.string.MENU_ITEM_GROUPS
        }
    )

    private companion object {
        // The number of rows asked for per request.
        const val PAGE_SIZE = 20
    }
}
