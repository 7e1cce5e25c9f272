package com.vallelix.module.data.model.api.response

/** The pronouns a network offers; a user's `pronouns` is one option's [Options.id]. */
data class PronounsResponse(val options: List<Options> = emptyList()) {
    /**
     * id is what a user's pronouns field stores; label is the text shown for it.
     */
    data class Options(val id: String = "", val label: String = "")
}
