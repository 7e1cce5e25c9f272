/*
 * Loads the open network's roles into a state flow that the role picker collects. loadRoles first
 * flags loading. It then reads the network eid in the view model's scope, fetches the roles and
 * maps each into a row with a plural user-count label. Success replaces the whole state; a failure
 * keeps the old roles and adds a one-shot error.
 */
package com.vallelix.feature.integrations.role

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.AppsService
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import nl.vallelix.spar.R

/** Loads the roles of the open network for the role picker. */
class RolesViewModel @Inject constructor(
    private val appsService: AppsService,
    private val sharedStorageUtils: SharedStorageUtils,
    private val apiErrorMapper: ApiErrorMapper,
    private val context: Context
) : ViewModel() {

    private val state = MutableStateFlow(RolesUiState(null, false, OneShot.empty()))
    val uiState: StateFlow<RolesUiState> = state

    fun loadRoles() {
        // Set before the coroutine starts, so collectors see loading before the request runs.
        state.value = state.value.copy(isLoading = true)
        viewModelScope.launch {
            state.value = try {
                // Without an open network this throws into the generic catch below and becomes the
                // state's error.
                val networkEid = sharedStorageUtils.getNetworkEid() ?: throw IllegalStateException("No open network")
                val roles = appsService.getRoles(networkEid).map {
                    // numUsers is passed twice: once to pick the plural form and once as the
                    // number shown in the text.
                    RolesUiModel(
                        it.key,
                        it.name,
                        it.displayName,
                        context.resources.getQuantityString(R.plurals.ROLE_NUMBER_OF_USERS, it.numUsers, it.numUsers)
                    )
                }
                RolesUiState(roles, false, OneShot.empty())
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as a load error; it must
                // come before the Exception catch, which would otherwise take it.
                throw e
            } catch (e: Exception) {
                // Copies the current state, so roles loaded by an earlier call stay shown next to
                // the error.
                state.value.copy(isLoading = false, error = OneShot(apiErrorMapper.map(e)))
            }
        }
    }
}
