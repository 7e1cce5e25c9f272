package com.vallelix.module.data.model.api.response

/** A group as the API returns it; [type] "network" for the network itself. */
data class GroupResponse(
    val eid: String = "",
    val name: String = "",
    val description: String? = null,
    val avatarUrl: String? = null,
    val type: String? = null,
    val hasChildren: Boolean = false,
    val parentEid: String? = null,
)
