package com.vallelix.module.data.model.domain

import com.vallelix.module.data.model.api.response.RecipientGroupResponse

/** A group news can be posted to; [parentName] is the group it is part of, if any. */
data class RecipientGroupModel(
    val eid: String,
    val name: String,
    val parentName: String? = null,
    val endUserMetadata: RecipientGroupResponse.EndUserMetadata? = null,
)
