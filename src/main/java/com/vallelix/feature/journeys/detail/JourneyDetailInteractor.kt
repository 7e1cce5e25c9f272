/*
 * Turns the journey detail screen's actions into results, using three streams merged into one.
 * Observing follows the cached journey. Fetching refreshes the journey through the repository and
 * emits loading results around the request. Marking as viewed emits nothing except errors.
 */
package com.vallelix.feature.journeys.detail

import com.vallelix.feature.journeys.JourneysRepository
import com.vallelix.viewmodel.rx.CoInteractor
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

class JourneyDetailInteractor @Inject constructor(
    private val journeysRepository: JourneysRepository
) : CoInteractor<JourneyDetailAction, JourneyDetailResult> {

    /**
     * flatMapLatest cancels the previous observation or fetch when a new one arrives, while
     * flatMapMerge lets every mark-as-viewed call run to its end.
     */
    override fun actionProcessor(action: Flow<JourneyDetailAction>): Flow<JourneyDetailResult> = merge(
        action.filterIsInstance<JourneyDetailAction.ObserveJourney>()
            .flatMapLatest { journeysRepository.getJourneyFlow(it.journeyEid).map(JourneyDetailResult::JourneyLoaded) },
        action.filterIsInstance<JourneyDetailAction.FetchJourney>()
            .flatMapLatest { fetch ->
                flow<JourneyDetailResult> {
                    // On failure the catch emits Error in place of Loading(false), and the reducer
                    // clears loading for errors.
                    emit(JourneyDetailResult.Loading(true))
                    // The fetched journey is not emitted here; it reaches the screen through the
                    // cache and the ObserveJourney stream.
                    journeysRepository.fetchJourney(fetch.journeyEid)
                    emit(JourneyDetailResult.Loading(false))
                }.catch { emit(JourneyDetailResult.Error(it)) }
            },
        action.filterIsInstance<JourneyDetailAction.MarkAsViewed>()
            .flatMapMerge { viewed ->
                flow<JourneyDetailResult> { journeysRepository.markJourneyAsViewed(viewed.journeyEid) }
                    .catch { emit(JourneyDetailResult.Error(it)) }
            }
    )
}
