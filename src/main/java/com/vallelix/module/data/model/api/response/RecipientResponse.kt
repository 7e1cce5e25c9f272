package com.vallelix.module.data.model.api.response

/** One recipient of a message: a group, the network or a user. */
data class RecipientResponse(val eid: String = "", val name: String? = null, val type: String? = null)
