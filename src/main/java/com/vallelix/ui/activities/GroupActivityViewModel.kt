/*
 * Loads one group's details and publishes each result twice: as LiveData for views and as Compose
 * state, both set to the same value together. loadGroupDetails fetches the group and looks up a
 * readable name for its type among the network's group types. It also formats the creation date
 * and wraps everything in a GroupDetailsState. On failure it publishes a state that carries only
 * the error. loadedEid keeps repeated calls for the same group from loading it again.
 */
package com.vallelix.ui.activities

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.webservice.GroupService
import com.vallelix.feature.groups.GroupDetailsState
import com.vallelix.storage.IDBHandler
import com.vallelix.ui.models.GroupAboutUiModel
import com.vallelix.viewmodel.ViewModelUiState
import com.vallelix.viewmodel.rx.OneShot
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** One group's details, shared by the group's screen and its tabs; read as LiveData or as Compose state. */
class GroupActivityViewModel @Inject constructor(
    private val groupService: GroupService,
    private val dbHandler: IDBHandler,
) : ViewModel(), ViewModelUiState<GroupDetailsState> {

    private val liveState = MutableLiveData<GroupDetailsState>()
    private val composeState: MutableState<GroupDetailsState?> = mutableStateOf(null)
    /**
     * The group last requested. It is set before the request starts, so calls made while the
     * request runs start no second one.
     */
    private var loadedEid: String? = null

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<GroupDetailsState>) =
        liveState.observe(owner, observer)

    fun observeUiState(): State<GroupDetailsState?> = composeState

    /** Loads the group once for all who ask (the screen and each tab call it). */
    fun loadGroupDetails(networkEid: String, groupEid: String) {
        // Any other eid starts a new load; the same eid returns, even while the first load is
        // still running.
        if (loadedEid == groupEid) return
        loadedEid = groupEid
        viewModelScope.launch {
            val state = try {
                val group = groupService.getGroup(networkEid, groupEid)
                // the network's own name of the kind (business unit, department) when it has one
                val typeName = dbHandler.getGroupTypes(networkEid).firstOrNull { it.id == group.groupType }?.name
                GroupDetailsState(
                    group.name,
                    GroupAboutUiModel(
                        group.description.orEmpty(),
                        group.memberCount,
                        typeName ?: group.groupType.orEmpty(),
                        group.created?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date.from(Instant.parse(it))) }.orEmpty()
                    ),
                    group.rootFolderEid
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends when the scope is cleared,
                // instead of publishing an error state.
                throw e
            } catch (e: Exception) {
                // Cleared so the next call for the same group tries again.
                loadedEid = null
                GroupDetailsState(error = OneShot(e))
            }
            liveState.value = state
            composeState.value = state
        }
    }
}
