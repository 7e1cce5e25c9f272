package com.vallelix.module.data.model.api.response

/**
 * A user of a network as the API returns it (GET networks/{networkEid}/users/me). The defaults let Gson leave
 * absent keys at sensible values.
 */
data class UserResponse(
    val eid: String = "",
    /** The name the user signs in with. */
    val login: String? = null
)
