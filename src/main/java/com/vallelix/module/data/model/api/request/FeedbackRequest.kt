package com.vallelix.module.data.model.api.request

import com.vallelix.feature.feedback.FeedbackType

/** The user's answer to a survey invitation: fill it out ([accepted]) or not now. */
data class FeedbackRequest(
    val type: FeedbackType,
    val accepted: Boolean
)
