package com.vallelix.module.data.model.api.response

/** The answer to a survey invitation: the form to fill out, when the user accepted. */
data class SurveyFormResponse(
    val formUrl: String? = null
)
