package com.vallelix.module.data.model.api.response

/** An integrated app: its [name] and its [entries] per locale tag ("en-US", "nl-NL"...). */
data class ApplicationResponse(
    val name: Map<String, String>? = null,
    val entries: List<Entry>? = null,
) {
    /** Where the app shows up ([position]) and its label there. */
    data class Entry(val position: String? = null, val label: Map<String, String>? = null)
}
