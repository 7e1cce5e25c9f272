/*
 * Turns the completion screen's action stream into results. Each SubscribeToData action switches
 * to the repository's journey flow for that eid and wraps every emission as JourneyLoaded. With
 * flatMapLatest, a new subscribe cancels the flow of the previous journey, and all other action
 * types are dropped.
 */
package com.vallelix.feature.journeys.page.completion

import com.vallelix.feature.journeys.JourneysRepository
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.CoInteractor
import com.vallelix.viewmodel.rx.Result
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

class JourneyCompletionInteractor @Inject constructor(private val journeysRepository: JourneysRepository) : CoInteractor<Action, Result> {

    override fun actionProcessor(action: Flow<Action>): Flow<Result> {
        return merge(
            action
                .filterIsInstance<JourneyCompletionAction.SubscribeToData>()
                .flatMapLatest { getJourneyQuizzesFlow(it) }
        )
    }

    private fun getJourneyQuizzesFlow(action: JourneyCompletionAction.SubscribeToData): Flow<Result> =
        journeysRepository.getJourneyFlow(action.journeyEid)
            .map { JourneyCompletionResult.JourneyLoaded(it) }
}
