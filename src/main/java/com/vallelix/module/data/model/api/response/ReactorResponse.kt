package com.vallelix.module.data.model.api.response

/** A user who reacted to a message, and how. */
data class ReactorResponse(val eid: String = "", val fullName: String? = null, val type: String = "LIKE")
