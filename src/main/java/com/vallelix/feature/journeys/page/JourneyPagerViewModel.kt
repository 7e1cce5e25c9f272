/*
 * Defines the pager's state, actions and results, and the view model whose reducer folds each
 * result into that state. The view model remembers the journey eid from observeJourneySteps and
 * the current step eid from setCurrentStep, so goToNextStep needs both to have been called first.
 * The reducer recomputes StepDetails whenever the step list or the current step changes.
 */
package com.vallelix.feature.journeys.page

import com.vallelix.feature.journeys.Journey
import com.vallelix.feature.journeys.detail.JourneyStepUiModel
import com.vallelix.module.data.model.domain.JourneyStatus
import com.vallelix.module.data.model.domain.StepType
import com.vallelix.viewmodel.coroutines.CoViewModel
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject

/** The step shown: its eid, and whether it is the last step left before the journey is completed. */
data class StepDetails(val currentStepEid: String?, val isLastStepToCompletion: Boolean)

/**
 * Besides the steps and StepDetails, four OneShot fields carry single events set by the reducer:
 * moving to the next page, completion, the eid of a step in error, and a failure.
 */
data class JourneyPagerState(
    val steps: List<JourneyStepUiModel>,
    val stepDetails: StepDetails,
    val moveToNextPage: OneShot<Unit>,
    val hasCompleted: OneShot<Unit>,
    val pageError: OneShot<String>,
    val error: OneShot<Throwable>
)

sealed class JourneyPagerAction {
    data class ObserveJourney(val journeyEid: String) : JourneyPagerAction()
    data class FetchJourney(val journeyEid: String) : JourneyPagerAction()
    data class SetCurrentStep(val stepEid: String) : JourneyPagerAction()
    data class MarkStepHasError(val stepEid: String) : JourneyPagerAction()
    data class MarkStepDone(val journeyEid: String, val stepEid: String) : JourneyPagerAction()
    data class GoToNextStep(val journeyEid: String, val stepEid: String) : JourneyPagerAction()
}

sealed class JourneyPagerResult {
    data class JourneyLoaded(val journey: Journey) : JourneyPagerResult()
    data class CurrentStep(val stepEid: String) : JourneyPagerResult()
    data class StepError(val stepEid: String) : JourneyPagerResult()
    object MoveToNextPage : JourneyPagerResult()
    object Completed : JourneyPagerResult()
    data class Error(val error: Throwable) : JourneyPagerResult()
}

/**
 * The steps of one journey as pages, shared by the pager and its pages. Going on from a step waits
 * until the server has it done; after the last step the journey counts as completed.
 */
class JourneyPagerViewModel @Inject constructor(interactor: JourneyPagerInteractor) :
    CoViewModel<JourneyPagerAction, JourneyPagerResult, JourneyPagerState>(interactor) {

    /**
     * Set only by observeJourneySteps and read only by goToNextStep.
     */
    private var journeyEid: String? = null
    /**
     * Set only by setCurrentStep and kept beside the state's copy, so goToNextStep can read it
     * directly.
     */
    private var currentStepEid: String? = null

    override fun getDefaultState() = JourneyPagerState(
        emptyList(), StepDetails(null, false), OneShot.empty(), OneShot.empty(), OneShot.empty(), OneShot.empty()
    )

    override fun stateReducer(): (JourneyPagerState, JourneyPagerResult) -> JourneyPagerState = { state, result ->
        when (result) {
            is JourneyPagerResult.JourneyLoaded -> {
                val steps = result.journey.steps.map { JourneyStepUiModel.Step(it.eid, it.title, it.isDone, it.type) }
                // The current step is kept across reloads, so a journey update that marks steps
                // done recomputes isLastStepToCompletion for the same page.
                state.copy(steps = steps, stepDetails = details(steps, state.stepDetails.currentStepEid))
            }
            is JourneyPagerResult.CurrentStep -> state.copy(stepDetails = details(state.steps, result.stepEid))
            is JourneyPagerResult.StepError -> state.copy(pageError = OneShot(result.stepEid))
            is JourneyPagerResult.MoveToNextPage -> state.copy(moveToNextPage = OneShot(Unit))
            is JourneyPagerResult.Completed -> state.copy(hasCompleted = OneShot(Unit))
            is JourneyPagerResult.Error -> state.copy(error = OneShot(result.error))
        }
    }

    fun observeJourneySteps(journeyEid: String) {
        this.journeyEid = journeyEid
        postAction(JourneyPagerAction.ObserveJourney(journeyEid))
    }

    fun fetchJourneySteps(journeyEid: String) = postAction(JourneyPagerAction.FetchJourney(journeyEid))

    /**
     * The step type is not used; only the eid is recorded.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setCurrentStep(stepEid: String, type: StepType) {
        currentStepEid = stepEid
        postAction(JourneyPagerAction.SetCurrentStep(stepEid))
    }

    fun markStepHasError(stepEid: String) = postAction(JourneyPagerAction.MarkStepHasError(stepEid))

    fun markStepDone(journeyEid: String, stepEid: String) = postAction(JourneyPagerAction.MarkStepDone(journeyEid, stepEid))

    /** Moves on from the current step once it is done, or reports the journey completed. */
    fun goToNextStep() {
        // Without an earlier observeJourneySteps and setCurrentStep, nothing is posted.
        val journey = journeyEid ?: return
        val step = currentStepEid ?: return
        postAction(JourneyPagerAction.GoToNextStep(journey, step))
    }

    /**
     * The current step is the last to completion only when exactly one step is not done and it is
     * that step. With A done, B and C open and current B, two steps are open, so the result is
     * false. Once C shows as done, only B is open and the result is true. No steps, or a null
     * current step, give false.
     */
    private fun details(steps: List<JourneyStepUiModel>, currentStepEid: String?): StepDetails {
        val open = steps.filterIsInstance<JourneyStepUiModel.Step>().filterNot { it.isDone }
        return StepDetails(currentStepEid, open.size == 1 && open.single().stepEid == currentStepEid)
    }

    companion object {
        /**
         * Used by the interactor once the current step shows as done.
         */
        internal fun isCompleted(journey: Journey) = journey.status == JourneyStatus.COMPLETED
    }
}
