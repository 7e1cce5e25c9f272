package com.vallelix.module.data.model.domain

/** Where the user stands in a journey; the API's `status` values and the journeys filter. */
enum class JourneyStatus {
    TO_COMPLETE,
    COMPLETED;

    /**
     * Compares names ignoring case, so "completed" and "COMPLETED" both match; an empty or unknown
     * value gives null, not TO_COMPLETE.
     */
    companion object {
        /** The status named [value] (case ignored, as in links and the API), or null for an unknown name. */
        @JvmStatic
        fun fromString(value: String): JourneyStatus? = values().firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}

/** The kind of a journey step: a page to read, or a quiz question to answer. */
enum class StepType {
    PAGE,
    QUESTION
}
