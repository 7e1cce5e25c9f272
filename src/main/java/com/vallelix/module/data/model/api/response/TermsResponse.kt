package com.vallelix.module.data.model.api.response

/**
 * The terms and conditions in force in a network (GET networks/{eid}/terms): [eid] names this version
 * for its acceptance, [name] is their own title (may be missing), [text] what the user accepts.
 */
data class TermsResponse(
    val eid: String = "",
    val name: String? = null,
    val text: String? = null
)
