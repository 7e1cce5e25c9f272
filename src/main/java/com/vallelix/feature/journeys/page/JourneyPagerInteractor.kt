/*
 * Turns the journey pager's actions into results by merging one stream per action type. Observing
 * a journey emits JourneyLoaded for each version the repository flow gives. Fetch and mark-done
 * calls emit nothing on success, because their effect arrives through that same flow; only their
 * failures become Error. GoToNextStep reads the journey flow until the step shows as done, then
 * chooses between moving on and completion.
 */
package com.vallelix.feature.journeys.page

import com.vallelix.feature.journeys.JourneysRepository
import com.vallelix.viewmodel.rx.CoInteractor
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

class JourneyPagerInteractor @Inject constructor(
    private val journeysRepository: JourneysRepository
) : CoInteractor<JourneyPagerAction, JourneyPagerResult> {

    /**
     * flatMapLatest cancels the running inner flow when a newer action of its type arrives, so
     * only the last observed journey, fetch or next-step wait stays live. flatMapMerge lets
     * several steps be marked done at once without cancelling each other.
     */
    override fun actionProcessor(action: Flow<JourneyPagerAction>): Flow<JourneyPagerResult> = merge(
        action.filterIsInstance<JourneyPagerAction.ObserveJourney>()
            .flatMapLatest { journeysRepository.getJourneyFlow(it.journeyEid).map(JourneyPagerResult::JourneyLoaded) },
        action.filterIsInstance<JourneyPagerAction.FetchJourney>()
            .flatMapLatest { fetch -> request { journeysRepository.fetchJourney(fetch.journeyEid) } },
        action.filterIsInstance<JourneyPagerAction.SetCurrentStep>().map { JourneyPagerResult.CurrentStep(it.stepEid) },
        action.filterIsInstance<JourneyPagerAction.MarkStepHasError>().map { JourneyPagerResult.StepError(it.stepEid) },
        action.filterIsInstance<JourneyPagerAction.MarkStepDone>()
            .flatMapMerge { done -> request { journeysRepository.markStepDone(done.journeyEid, done.stepEid) } },
        action.filterIsInstance<JourneyPagerAction.GoToNextStep>()
            .flatMapLatest { next ->
                flow {
                    // waits for the server to have the step done (markStepDone runs alongside)
                    val journey = journeysRepository.getJourneyFlow(next.journeyEid)
                        .first { journey -> journey.steps.any { it.eid == next.stepEid && it.isDone } }
                    // Completion is judged from the same journey value in which the step first
                    // shows as done.
                    emit(if (JourneyPagerViewModel.isCompleted(journey)) JourneyPagerResult.Completed else JourneyPagerResult.MoveToNextPage)
                }
            }
    )

    /** Runs a call whose answer reaches the screen through the repository's flows; reports its error. */
    private fun request(call: suspend () -> Unit): Flow<JourneyPagerResult> =
        flow<JourneyPagerResult> { call() }.catch { emit(JourneyPagerResult.Error(it)) }

}
