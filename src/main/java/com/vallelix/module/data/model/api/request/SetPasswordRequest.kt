package com.vallelix.module.data.model.api.request

/** Body of PUT me/password: the signed-in user's new password, replacing a temporary one. */
data class SetPasswordRequest(val password: String)
