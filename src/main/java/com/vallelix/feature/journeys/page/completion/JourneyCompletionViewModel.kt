/*
 * Builds the completion screen's quiz score from a loaded journey: each step carrying a question
 * becomes a QuestionResult, and the summary counts the correct ones. subscribe posts the journey
 * eid; any result other than JourneyLoaded leaves the state unchanged.
 */
package com.vallelix.feature.journeys.page.completion

import com.vallelix.feature.journeys.Journey
import com.vallelix.viewmodel.coroutines.CoViewModel
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Result
import javax.inject.Inject

data class QuestionResult(val title: String, val isCorrect: Boolean)

/** The quiz of a completed journey: how many of its questions were answered right. */
data class QuizSummary(val chosenCorrectly: Int, val totalQuestions: Int, val questions: List<QuestionResult>)

data class JourneyCompletionState(val quiz: QuizSummary?)

sealed class JourneyCompletionAction : Action {
    data class SubscribeToData(val journeyEid: String) : JourneyCompletionAction()
}

sealed class JourneyCompletionResult : Result {
    data class JourneyLoaded(val journey: Journey) : JourneyCompletionResult()
}

/** The completed journey's quiz score; a journey without questions has none. */
class JourneyCompletionViewModel @Inject constructor(interactor: JourneyCompletionInteractor) :
    CoViewModel<Action, Result, JourneyCompletionState>(interactor) {

    override fun getDefaultState() = JourneyCompletionState(null)

    override fun stateReducer(): (JourneyCompletionState, Result) -> JourneyCompletionState = { state, result ->
        when (result) {
            is JourneyCompletionResult.JourneyLoaded -> {
                // With five steps, of which three carry questions and two were answered correctly,
                // the summary is QuizSummary(2, 3, those three results), kept in step order.
                val questions = result.journey.steps.filter { it.question != null }
                    .map { QuestionResult(it.title, it.question!!.isAnsweredCorrectly) }
                // The state is rebuilt rather than copied, so a journey without questions sets
                // quiz to null even after an earlier summary.
                JourneyCompletionState(
                    questions.takeIf { it.isNotEmpty() }?.let { QuizSummary(it.count(QuestionResult::isCorrect), it.size, it) }
                )
            }
            else -> state
        }
    }

    fun subscribe(journeyEid: String) = postAction(JourneyCompletionAction.SubscribeToData(journeyEid))
}
