package com.vallelix.module.data.model.api.response

/**
 * A user as the API returns it (GET me for the signed-in user). The defaults let Gson leave absent
 * keys at sensible values.
 */
data class UserResponse(
    val eid: String = "",
    /** The name the user signs in with. */
    val login: String? = null,
    val fullName: String? = null,
    val primaryEmail: String? = null
)
