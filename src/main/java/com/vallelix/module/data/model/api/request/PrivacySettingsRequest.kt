package com.vallelix.module.data.model.api.request

/** A change of privacy settings: only the settings that are not null change. */
data class PrivacySettingsRequest(
    val shareEmail: Boolean? = null,
    val shareUsageData: Boolean? = null
)
