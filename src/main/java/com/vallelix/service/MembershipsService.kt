/*
 * Loads the groups of the stored network from GroupService and hands them to each listener as it
 * registers. Every addInitializationListener call starts its own fetch on the main dispatcher. The
 * listener set is checked again at delivery, so removal cancels the callback but not the request.
 */
package com.vallelix.service

import com.vallelix.api.webservice.GroupService
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.util.SharedStorageUtils
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The user's groups in the open network: each listener added is told of them once they are loaded. */
@Singleton
class MembershipsService @Inject constructor(
    private val groupService: GroupService,
    private val sharedStorageUtils: SharedStorageUtils,
) {
    interface InitializationListener {
        fun onGroupsInitialized(groups: List<GroupResponse>)
    }

    private val listeners = mutableSetOf<InitializationListener>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun addInitializationListener(listener: InitializationListener) {
        listeners += listener
        // With no stored network the listener stays registered but nothing is fetched.
        val networkEid = sharedStorageUtils.getNetworkEid() ?: return
        scope.launch {
            // A thrown error or a null result ends the fetch without calling the listener.
            val groups = runCatching { groupService.getGroups(networkEid, null, null) }.getOrNull() ?: return@launch
            // A listener removed while its fetch ran is skipped.
            if (listener in listeners) listener.onGroupsInitialized(groups)
        }
    }

    fun removeInitializationListener(listener: InitializationListener) {
        listeners -= listener
    }
}
