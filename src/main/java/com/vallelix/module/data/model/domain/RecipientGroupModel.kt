package com.vallelix.module.data.model.domain

/** A group news can be posted to; [parentName] is the group it is part of, if any. */
data class RecipientGroupModel(val eid: String, val name: String, val parentName: String? = null)
