/*
 * The journey list's state, with the actions its view model receives and the results that update
 * the state.
 */
package com.vallelix.feature.journeys.list

import com.vallelix.feature.journeys.Journey
import com.vallelix.feature.journeys.JourneysRepository
import com.vallelix.module.data.model.domain.JourneyStatus
import com.vallelix.viewmodel.rx.OneShot

data class JourneyListState(
    val journeys: List<Journey>,
    val isLoading: Boolean,
    val hasMore: Boolean,
    val error: OneShot<Throwable>
)

/**
 * SubscribeToData picks the repository list to follow, and FetchJourneys asks for a page of a
 * list.
 */
sealed class JourneyListAction {
    data class SubscribeToData(val status: JourneyStatus?, val order: JourneysRepository.Order) : JourneyListAction()
    data class FetchJourneys(val offset: Int, val filter: JourneyStatus?, val order: JourneysRepository.Order) : JourneyListAction()
}

sealed class JourneyListResult {
    data class ShowJourneys(val journeys: List<Journey>) : JourneyListResult()
    data class HasMore(val hasMore: Boolean) : JourneyListResult()
    data class IsLoadingStateUpdated(val isLoading: Boolean) : JourneyListResult()
    data class Error(val error: Throwable) : JourneyListResult()
}
