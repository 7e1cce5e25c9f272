package com.vallelix.feature.journeys

import com.vallelix.module.data.model.domain.JourneyStatus
import com.vallelix.module.data.model.domain.StepType
import java.time.Instant

/** A journey with the user's progress: a row of pages to read and questions to answer. */
data class Journey(
    val eid: String,
    val title: String,
    val backgroundColor: String,
    val imageUrl: String?,
    val status: JourneyStatus,
    val isNew: Boolean,
    val completionDate: Instant?,
    val steps: List<JourneyStep>
) {
    /** The share of done steps, 0 to 1. */
    val progress: Float get() = if (steps.isEmpty()) 0f else steps.count { it.isDone } / steps.size.toFloat()
}

/**
 * question is set only for steps that came with choices.
 */
data class JourneyStep(
    val eid: String,
    val title: String,
    val type: StepType,
    val isDone: Boolean,
    val question: Question?
)

/** A quiz question; [chosenChoiceEid] and [correctChoiceEid] are known once it is answered. */
data class Question(
    val choices: List<Choice>,
    val chosenChoiceEid: String?,
    val correctChoiceEid: String?
) {
    /**
     * Unanswered is never correct, even when correctChoiceEid is also null.
     */
    val isAnsweredCorrectly: Boolean get() = chosenChoiceEid != null && chosenChoiceEid == correctChoiceEid
}

data class Choice(val eid: String, val text: String)
