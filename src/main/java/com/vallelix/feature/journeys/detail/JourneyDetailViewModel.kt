/*
 * Holds the journey detail screen's state. Actions go to JourneyDetailInteractor, and the reducer
 * folds the results it returns into one JourneyDetailState. Only ObserveJourney results fill
 * journey, so a fetch alone shows nothing until the journey is being observed.
 */
package com.vallelix.feature.journeys.detail

import com.vallelix.feature.journeys.Journey
import com.vallelix.module.data.model.domain.JourneyStatus
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.viewmodel.coroutines.CoViewModel
import com.vallelix.viewmodel.rx.OneShot
import java.time.Instant
import javax.inject.Inject

data class JourneyDetailUiModel(
    val eid: String,
    val title: String,
    val backgroundColor: String,
    val steps: List<JourneyStepUiModel>,
    val progress: Float,
    val isNew: Boolean,
    val status: JourneyStatus,
    val completionDate: Instant?,
    val imageUrl: String?
)

/**
 * journey stays null until the first cached copy arrives; each of the two one-shots carries a
 * single error report.
 */
data class JourneyDetailState(
    val journey: JourneyDetailUiModel?,
    val isLoading: Boolean,
    val error: OneShot<Throwable>,
    val notFoundError: OneShot<Unit>
)

sealed class JourneyDetailAction {
    data class ObserveJourney(val journeyEid: String) : JourneyDetailAction()
    data class FetchJourney(val journeyEid: String) : JourneyDetailAction()
    data class MarkAsViewed(val journeyEid: String) : JourneyDetailAction()
}

sealed class JourneyDetailResult {
    data class JourneyLoaded(val journey: Journey) : JourneyDetailResult()
    data class Loading(val isLoading: Boolean) : JourneyDetailResult()
    data class Error(val error: Throwable) : JourneyDetailResult()
}

/** One journey and its steps; a journey the server does not show the user (404) is told apart from other errors. */
class JourneyDetailViewModel @Inject constructor(interactor: JourneyDetailInteractor) :
    CoViewModel<JourneyDetailAction, JourneyDetailResult, JourneyDetailState>(interactor) {

    /**
     * Starts with no journey, not loading and no pending errors.
     */
    override fun getDefaultState() = JourneyDetailState(null, false, OneShot.empty(), OneShot.empty())

    /**
     * An ApiError with HTTP status 404 becomes notFoundError, so the screen can react to a journey
     * it may not see. Every other error, including any that is not an ApiError, goes to error.
     */
    override fun stateReducer(): (JourneyDetailState, JourneyDetailResult) -> JourneyDetailState = { state, result ->
        when (result) {
            is JourneyDetailResult.JourneyLoaded -> state.copy(journey = result.journey.toUiModel())
            is JourneyDetailResult.Loading -> state.copy(isLoading = result.isLoading)
            is JourneyDetailResult.Error ->
                if ((result.error as? ApiError)?.httpStatus == 404) {
                    // Both branches clear loading, because a failed fetch never emits
                    // Loading(false).
                    state.copy(isLoading = false, notFoundError = OneShot(Unit))
                } else {
                    state.copy(isLoading = false, error = OneShot(result.error))
                }
        }
    }

    /**
     * Keeps following the cached journey until a newer observe action replaces this one.
     */
    fun observeJourneySteps(journeyEid: String) = postAction(JourneyDetailAction.ObserveJourney(journeyEid))

    fun fetchJourneySteps(journeyEid: String) = postAction(JourneyDetailAction.FetchJourney(journeyEid))

    fun markJourneyAsViewed(journeyEid: String) = postAction(JourneyDetailAction.MarkAsViewed(journeyEid))

    /**
     * progress is the journey's share of done steps, e.g. 2 of 5 done gives 0.4. Every step
     * becomes a Step row; no Footer is added here.
     */
    private fun Journey.toUiModel() = JourneyDetailUiModel(
        eid = eid,
        title = title,
        backgroundColor = backgroundColor,
        steps = steps.map { JourneyStepUiModel.Step(it.eid, it.title, it.isDone, it.type) },
        progress = progress,
        isNew = isNew,
        status = status,
        completionDate = completionDate,
        imageUrl = imageUrl
    )
}
