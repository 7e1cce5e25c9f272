package com.vallelix.module.data.model.api.response

import com.vallelix.module.data.model.domain.JourneyStatus
import com.vallelix.module.data.model.domain.StepType

/** One page of the user's journeys; [hasMore] when a next page exists. */
data class JourneysPageResponse(
    val journeys: List<JourneyResponse> = emptyList(),
    val hasMore: Boolean = false
)

/** A journey as the API sends it, with the user's progress and its steps. */
data class JourneyResponse(
    val eid: String,
    val title: String,
    val backgroundColor: String?,
    val imageUrl: String?,
    val status: JourneyStatus?,
    val isNew: Boolean = false,
    /** ISO-8601 instant, set once the journey is completed. */
    val completedAt: String?,
    val steps: List<JourneyStepResponse>?
)

/** A step; a QUESTION step carries its [choices], and once answered the chosen and the correct one. */
data class JourneyStepResponse(
    val eid: String,
    val title: String,
    val type: StepType,
    val isDone: Boolean = false,
    val choices: List<ChoiceResponse>?,
    val chosenChoiceEid: String?,
    val correctChoiceEid: String?
)

/**
 * One answer of a QUESTION step. A step's chosenChoiceEid and correctChoiceEid each name one of
 * these by eid, so comparing the two shows whether the user answered right.
 */
data class ChoiceResponse(
    val eid: String,
    val text: String
)
