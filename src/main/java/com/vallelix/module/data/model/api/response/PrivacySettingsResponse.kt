package com.vallelix.module.data.model.api.response

/**
 * The signed-in user's privacy settings in a network. [shareUsageData] is null when the network
 * does not ask for usage data, and the screen then hides that setting.
 */
data class PrivacySettingsResponse(
    val shareEmail: Boolean = false,
    val shareUsageData: Boolean? = null
)
