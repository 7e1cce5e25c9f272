package com.vallelix.feature.journeys.quiz

import com.vallelix.feature.journeys.JourneyStep
import com.vallelix.viewmodel.coroutines.CoViewModel
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject

/** One answer of a quiz question; once the question is answered [isCorrect] tells the right one and a wrong pick. */
data class ChoiceUiModel(val eid: String, val text: String, val isSelected: Boolean, val isCorrect: Boolean?)

/**
 * isAnswered locks the choices in the fragment.
 */
data class QuestionUiModel(val title: String, val choices: List<ChoiceUiModel>, val isAnswered: Boolean)

/**
 * The loaded step is kept so that a later pick can be mapped again without reloading.
 */
data class QuizState(
    val step: JourneyStep?,
    val selectedChoiceEid: String?,
    val question: QuestionUiModel?,
    /** The answer was taken; the value tells whether it completed the journey. */
    val answered: OneShot<Boolean>,
    val error: OneShot<Throwable>
)

/**
 * Submitting carries the choice, so the interactor needs no state of its own.
 */
sealed class QuizAction {
    data class SubscribeToQuestion(val journeyEid: String, val stepEid: String) : QuizAction()
    data class SelectChoice(val choiceEid: String) : QuizAction()
    data class SubmitAnswer(val journeyEid: String, val stepEid: String, val choiceEid: String) : QuizAction()
}

/**
 * AnswerTaken and Error reach the screen as one-shot values.
 */
sealed class QuizResult {
    data class QuestionLoaded(val step: JourneyStep) : QuizResult()
    data class ChoiceSelected(val choiceEid: String) : QuizResult()
    data class AnswerTaken(val isJourneyCompleted: Boolean) : QuizResult()
    data class Error(val error: Throwable) : QuizResult()
}

/** A quiz question of a journey: pick a choice, submit it, and see whether it was right as the server decides. */
class QuizViewModel @Inject constructor(
    private val quizMappers: QuestionMappers,
    interactor: QuizInteractor
) : CoViewModel<QuizAction, QuizResult, QuizState>(interactor) {

    /**
     * Mirrors the pick outside the state, so submitAnswer can read it at once without waiting for
     * the reducer.
     */
    private var selectedChoiceEid: String? = null

    override fun getDefaultState() = QuizState(null, null, null, OneShot.empty(), OneShot.empty())

    /**
     * A reload keeps the local pick. A pick made before the step loads leaves question null; it is
     * applied when the step arrives.
     */
    override fun stateReducer(): (QuizState, QuizResult) -> QuizState = { state, result ->
        when (result) {
            is QuizResult.QuestionLoaded ->
                state.copy(step = result.step, question = quizMappers.mapQuestion(result.step, state.selectedChoiceEid))
            is QuizResult.ChoiceSelected -> state.copy(
                selectedChoiceEid = result.choiceEid,
                question = state.step?.let { quizMappers.mapQuestion(it, result.choiceEid) }
            )
            is QuizResult.AnswerTaken -> state.copy(answered = OneShot(result.isJourneyCompleted))
            is QuizResult.Error -> state.copy(error = OneShot(result.error))
        }
    }

    fun subscribe(journeyEid: String, stepEid: String) = postAction(QuizAction.SubscribeToQuestion(journeyEid, stepEid))

    fun selectChoice(choiceEid: String) {
        // Set before posting, so a submit right after this call already sends this choice.
        selectedChoiceEid = choiceEid
        postAction(QuizAction.SelectChoice(choiceEid))
    }

    /** Submits the selected choice; nothing happens before one is selected. */
    fun submitAnswer(journeyEid: String, stepEid: String) {
        // No pick yet means no action.
        val choiceEid = selectedChoiceEid ?: return
        postAction(QuizAction.SubmitAnswer(journeyEid, stepEid, choiceEid))
    }
}
