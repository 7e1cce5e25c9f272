package com.vallelix.module.data.model.api.response

/** The server's plain acknowledgement of a change, with an optional message. */
data class FeedbackResponse(val message: String? = null)
