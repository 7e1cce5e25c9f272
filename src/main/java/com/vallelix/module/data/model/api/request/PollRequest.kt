package com.vallelix.module.data.model.api.request

/** Posts or edits a poll: its question ([body]), the answers' texts, where it goes, and when voting ends (epoch millis). */
data class PollRequest(
    val body: String,
    val answers: List<String>,
    val endDate: Long?,
    val recipientEid: String? = null,
)

/** A vote for one answer of a poll. */
data class VoteRequest(val answerEid: String)
