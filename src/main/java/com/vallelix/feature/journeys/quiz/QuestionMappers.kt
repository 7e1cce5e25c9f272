package com.vallelix.feature.journeys.quiz

import com.vallelix.feature.journeys.JourneyStep
import javax.inject.Inject

/** Journey question steps as the quiz shows them. */
class QuestionMappers @Inject constructor() {

    /** The choices of [step]; an answered question shows its own pick, an open one the [selectedChoiceEid]. */
    fun mapQuestion(step: JourneyStep, selectedChoiceEid: String?): QuestionUiModel {
        // A question counts as answered only once the step carries a chosen choice; until then the
        // local pick is shown but nothing is marked right or wrong.
        val question = step.question
        val chosen = question?.chosenChoiceEid
        val answered = chosen != null
        return QuestionUiModel(
            title = step.title,
            choices = question?.choices.orEmpty().map { choice ->
                ChoiceUiModel(
                    eid = choice.eid,
                    text = choice.text,
                    isSelected = choice.eid == (chosen ?: selectedChoiceEid),
                    isCorrect = when {
                        !answered -> null
                        // Checked before the pick, so a right pick reads true. After a wrong pick
                        // that pick is false and the right choice still true; every other choice
                        // stays null.
                        choice.eid == question?.correctChoiceEid -> true
                        choice.eid == chosen -> false
                        else -> null
                    }
                )
            },
            isAnswered = answered
        )
    }
}
