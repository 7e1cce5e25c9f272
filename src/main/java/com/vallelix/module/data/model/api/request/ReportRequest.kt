package com.vallelix.module.data.model.api.request

/** Reports or blocks a message or a user ([kind]: "report" or "block"). */
data class ReportRequest(val kind: String, val messageEid: String? = null, val userEid: String? = null)
