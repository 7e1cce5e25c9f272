/*
 * Holds the journey list screen state and folds each interactor result into it. subscribeToData
 * and fetchJourneys are the entry points that post actions.
 */
package com.vallelix.feature.journeys.list

import com.vallelix.feature.journeys.JourneysRepository
import com.vallelix.module.data.model.domain.JourneyStatus
import com.vallelix.viewmodel.coroutines.CoViewModel
import com.vallelix.viewmodel.rx.OneShot

class JourneyListViewModel(interactor: JourneyListInteractor) :
    CoViewModel<JourneyListAction, JourneyListResult, JourneyListState>(interactor) {
    override fun getDefaultState() = JourneyListState(emptyList(), false, false, OneShot.empty())

    /**
     * Each result replaces only its own field. Error is wrapped in a OneShot, and any other result
     * type leaves the state unchanged.
     */
    override fun stateReducer(): (JourneyListState, JourneyListResult) -> JourneyListState = { state, result ->
        when (result) {
            is JourneyListResult.ShowJourneys -> state.copy(journeys = result.journeys)
            is JourneyListResult.HasMore -> state.copy(hasMore = result.hasMore)
            is JourneyListResult.IsLoadingStateUpdated -> state.copy(isLoading = result.isLoading)
            is JourneyListResult.Error -> state.copy(error = OneShot(result.error))
            else -> state
        }
    }

    /**
     * The interactor switches SubscribeToData with flatMapLatest, so calling this again ends the
     * earlier subscription.
     */
    fun subscribeToData(status: JourneyStatus?, order: JourneysRepository.Order) =
        postAction(JourneyListAction.SubscribeToData(status, order))

    fun fetchJourneys(
        offset: Int = 0,
        status: JourneyStatus? = null,
        order: JourneysRepository.Order = JourneysRepository.Order.ASCENDING
    ) =
        postAction(JourneyListAction.FetchJourneys(offset, status, order))
}
