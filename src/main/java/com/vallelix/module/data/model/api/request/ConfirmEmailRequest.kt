package com.vallelix.module.data.model.api.request

/** Confirms [email] with the [token] of the link the server mailed to it. */
data class ConfirmEmailRequest(
    val email: String,
    val token: String
)
