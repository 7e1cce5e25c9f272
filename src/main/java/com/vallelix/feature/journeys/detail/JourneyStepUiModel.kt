package com.vallelix.feature.journeys.detail

import com.vallelix.module.data.model.domain.StepType

/** A row of a journey's steps list, and a page of the step pager. */
sealed class JourneyStepUiModel {
    /**
     * stepEid is what the step pager hashes into its page ids.
     */
    data class Step(val stepEid: String, val title: String, val isDone: Boolean, val type: StepType) : JourneyStepUiModel()

    /** The closing row under the steps. */
    object Footer : JourneyStepUiModel()
}
