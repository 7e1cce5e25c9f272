/*
 * Keeps one banner state: the first announcement the timeline service returns for the stored
 * network, plus a one-time error. subscribe and dismissAnnouncement both go through load, which
 * runs its block first and then reads the announcements again. After a dismissal the banner
 * therefore shows the next announcement in the list, or none.
 */
package com.vallelix.viewmodel.platformannouncement

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.webservice.TimelineService
import com.vallelix.ui.state.banners.BannerUiState
import com.vallelix.ui.state.banners.BannerUiState.PlatformAnnouncementUiState
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.ViewModelUiState
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.launch

/** The announcement banner of the network's timeline: the first announcement the user hasn't dismissed. */
class PlatformAnnouncementViewModel @Inject constructor(
    private val timelineService: TimelineService,
    private val sharedStorageUtils: SharedStorageUtils,
) : ViewModel(), ViewModelUiState<BannerUiState> {

    private val state = MutableLiveData<PlatformAnnouncementUiState>()

    /**
     * Forwards each platform announcement state to an observer typed for the wider BannerUiState.
     */
    override fun observeUiState(owner: LifecycleOwner, observer: Observer<BannerUiState>) =
        state.observe(owner) { observer.onChanged(it) }

    private fun load(block: suspend (String) -> Unit) {
        // Without a stored network nothing is launched and the state stays as it was.
        val networkEid = sharedStorageUtils.networkEid ?: return
        viewModelScope.launch {
            try {
                block(networkEid)
                state.value = PlatformAnnouncementUiState(timelineService.getAnnouncements(networkEid).firstOrNull())
            } catch (e: Exception) {
                // If the block or the read fails, the announcement already shown stays and the
                // error is added to it.
                state.value = PlatformAnnouncementUiState(state.value?.platformAnnouncementUiModel, OneShot(e))
            }
        }
    }

    /** Loads the announcement to show. */
    fun subscribe() = load { }

    fun dismissAnnouncement() {
        // Nothing can be dismissed until an announcement has loaded; its eid is captured before
        // the request starts.
        val shown = state.value?.platformAnnouncementUiModel ?: return
        load { timelineService.dismissAnnouncement(it, shown.eid) }
    }
}
