package com.vallelix.module.data.model.api.response

/**
 * The privacy statement in force in a network (GET networks/{eid}/privacy-statement). Acceptance is
 * given for its [version].
 */
data class PrivacyStatementResponse(
    val version: Int = 0,
    val text: String? = null
)
