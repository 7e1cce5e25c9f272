/*
 * Keeps one screen state in LiveData, starting from a default state, and sends every load and
 * update through request. request first marks the current state as loading and clears its error,
 * then runs the service call in the view model's coroutine scope. A success replaces the whole
 * state with PrivacySettingsState.of(response). A failure restores the settings from before the
 * call and adds the mapped error as a one-shot. Each update sends a request that carries only the
 * one field it changes.
 */
package com.vallelix.feature.settings.privacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.SettingsService
import com.vallelix.module.data.model.api.request.PrivacySettingsRequest
import com.vallelix.module.data.model.api.response.PrivacySettingsResponse
import com.vallelix.viewmodel.ViewModelUiState
import com.vallelix.viewmodel.privacy.PrivacySettingsState
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Loads and saves the privacy settings of a network. The screen always shows what the server
 * answered: after a failed save it goes back to the last known settings, with the error.
 */
class PrivacySettingsViewModel @Inject constructor(
    private val settingsService: SettingsService,
    private val apiErrorMapper: ApiErrorMapper
) : ViewModel(), ViewModelUiState<PrivacySettingsState> {

    private val uiState = MutableLiveData(PrivacySettingsState())

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<PrivacySettingsState>) =
        uiState.observe(owner, observer)

    fun loadSettings(networkEid: String) = request { settingsService.getPrivacySettings(networkEid) }

    fun updateShareEmail(networkEid: String, share: Boolean) =
        request { settingsService.updatePrivacySettings(networkEid, PrivacySettingsRequest(shareEmail = share)) }

    fun updateShareUsageData(networkEid: String, share: Boolean) =
        request { settingsService.updatePrivacySettings(networkEid, PrivacySettingsRequest(shareUsageData = share)) }

    /**
     * The snapshot `last` is taken before the loading flag is set, so a failure restores the
     * earlier settings with isLoading false. When requests overlap, each one falls back to its own
     * snapshot.
     */
    private fun request(call: suspend () -> PrivacySettingsResponse) {
        val last = uiState.value ?: PrivacySettingsState()
        // A new call replaces any pending error with an empty one-shot, so an earlier failure is
        // not shown again with the new loading state.
        uiState.value = last.copy(isLoading = true, error = OneShot.empty())
        viewModelScope.launch {
            uiState.value = try {
                PrivacySettingsState.of(call())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                last.copy(isLoading = false, error = OneShot(apiErrorMapper.map(e)))
            }
        }
    }
}
