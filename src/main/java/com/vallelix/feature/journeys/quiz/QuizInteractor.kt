/*
 * Turns quiz actions into results. A subscription follows the journey and emits QuestionLoaded
 * with the matching step for each journey value that contains it, skipping values that do not. A
 * selection passes straight through. A submission posts the answer and emits AnswerTaken with
 * whether the returned journey has status COMPLETED. A newer subscription or submission cancels
 * the running one.
 */
package com.vallelix.feature.journeys.quiz

import com.vallelix.feature.journeys.JourneysRepository
import com.vallelix.module.data.model.domain.JourneyStatus
import com.vallelix.viewmodel.rx.CoInteractor
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge

class QuizInteractor @Inject constructor(private val journeysRepository: JourneysRepository) : CoInteractor<QuizAction, QuizResult> {

    override fun actionProcessor(action: Flow<QuizAction>): Flow<QuizResult> = merge(
        action.filterIsInstance<QuizAction.SubscribeToQuestion>()
            .flatMapLatest { subscribe ->
                journeysRepository.getJourneyFlow(subscribe.journeyEid)
                    .mapNotNull { journey -> journey.steps.firstOrNull { it.eid == subscribe.stepEid } }
                    .map(QuizResult::QuestionLoaded)
            },
        action.filterIsInstance<QuizAction.SelectChoice>().map { QuizResult.ChoiceSelected(it.choiceEid) },
        action.filterIsInstance<QuizAction.SubmitAnswer>()
            .flatMapLatest { answer ->
                flow<QuizResult> {
                    // A failure becomes Error inside this inner flow, so the merged flow keeps
                    // running for later actions.
                    val journey = journeysRepository.answerQuestion(answer.journeyEid, answer.stepEid, answer.choiceEid)
                    emit(QuizResult.AnswerTaken(journey.status == JourneyStatus.COMPLETED))
                }.catch { emit(QuizResult.Error(it)) }
            }
    )
}
