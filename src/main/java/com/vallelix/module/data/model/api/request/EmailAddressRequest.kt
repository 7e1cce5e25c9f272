package com.vallelix.module.data.model.api.request

/** The body that names one of the user's e-mail addresses (add it, make it primary). */
data class EmailAddressRequest(
    val email: String
)
