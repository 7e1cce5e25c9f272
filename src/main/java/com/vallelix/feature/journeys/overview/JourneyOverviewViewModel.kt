/*
 * Relays the journey list's state to the screen around it: JourneyListFragment calls update on
 * each state, and the activity observes the result.
 */
package com.vallelix.feature.journeys.overview

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.vallelix.viewmodel.ViewModelUiState
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject

data class JourneyOverviewState(
    val error: OneShot<Throwable>,
    val isLoading: Boolean,
    val isEmpty: Boolean
)

/** The journey centre's state as its journey list reports it: loading, empty, or failed. */
class JourneyOverviewViewModel @Inject constructor() : ViewModel(), ViewModelUiState<JourneyOverviewState> {

    /**
     * Starts neither loading nor empty, so no empty view shows before the first report.
     */
    private val state = MutableLiveData(JourneyOverviewState(OneShot.empty(), isLoading = false, isEmpty = false))

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<JourneyOverviewState>) {
        state.observe(owner, observer)
    }

    fun update(isLoading: Boolean, isEmpty: Boolean, error: Throwable?) {
        // Each update replaces the whole state, and an error wins over empty, e.g. an empty list
        // with an error gives isEmpty false.
        state.value = JourneyOverviewState(OneShot(error), isLoading, isEmpty && error == null)
    }
}
