package com.vallelix.module.data.model.api.response

/** A role of the network that an integrated app may ask the user to choose, with how many users hold it. */
data class RoleResponse(
    val key: String = "",
    val name: String = "",
    val displayName: String = "",
    val numUsers: Int = 0
)
