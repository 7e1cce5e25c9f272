package com.vallelix.module.data.model.api.request

/** Body of POST networks/{eid}/privacy-statement/acceptance: the statement version the user accepted. */
data class PrivacyStatementAcceptanceRequest(val version: Int)
