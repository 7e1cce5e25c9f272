/*
 * Decides whether the timeline shows the journeys banner. load asks the timeline service for the
 * network's banners and posts a JourneyUiState to LiveData, and observeUiState forwards each value
 * to a BannerUiState observer.
 */
package com.vallelix.feature.journeys

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.webservice.TimelineService
import com.vallelix.ui.state.banners.BannerUiState
import com.vallelix.ui.state.banners.BannerUiState.JourneyUiState
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.ViewModelUiState
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.launch

/** The journeys banner of the network's timeline: shown while the server says the user has journeys to complete. */
class JourneyBannerViewModel @Inject constructor(
    private val timelineService: TimelineService,
    private val sharedStorageUtils: SharedStorageUtils,
) : ViewModel(), ViewModelUiState<BannerUiState> {

    private val state = MutableLiveData<JourneyUiState>()

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<BannerUiState>) =
        state.observe(owner) { observer.onChanged(it) }

    fun load() {
        // With no open network nothing is requested and the state stays unset.
        val networkEid = sharedStorageUtils.networkEid ?: return
        viewModelScope.launch {
            state.value = try {
                // Only an explicit true under "journeys" shows the banner; a missing key or false
                // hides it.
                JourneyUiState(timelineService.getBanners(networkEid)["journeys"] == true)
            } catch (e: Exception) {
                // A failure hides the banner and hands the error out once.
                JourneyUiState(false, OneShot(e))
            }
        }
    }
}
