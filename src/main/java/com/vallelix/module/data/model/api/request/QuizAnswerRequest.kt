package com.vallelix.module.data.model.api.request

/** The choice the user gives as the answer to a quiz question. */
data class QuizAnswerRequest(
    val choiceEid: String
)
