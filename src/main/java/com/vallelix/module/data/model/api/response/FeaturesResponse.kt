package com.vallelix.module.data.model.api.response

/**
 * The feature toggles a network reports (NetworkResponse.features). A null toggle was not reported and counts as
 * off. The debug screen lists these fields by reflection, so every field is a Boolean (no companion, no other
 * fields).
 */
data class FeaturesResponse(
    val privateMessagesEnabled: Boolean? = null,
    /** Show the terms at every sign-in until they are accepted on this device. */
    val termsAtLogin: Boolean? = null,
    val commentsOnComments: Boolean? = null,
    val separateCommentsAndReaction: Boolean? = null,
    val translationVisibility: Boolean? = null,
    val timelineFormatting: Boolean? = null,
    val timelineFormattingMobileEditor: Boolean? = null,
    val giphyIntegration: Boolean? = null,
    val acknowledgeableNews: Boolean? = null,
    val taskManagement: Boolean? = null,
    val taskFiltersAndTabsRedesign: Boolean? = null,
    val taskCompletedFilter: Boolean? = null,
    val tags: Boolean? = null,
    val plannedDate: Boolean? = null,
    val dynamicPages: Boolean? = null,
    val employeeJourney: Boolean? = null,
    val featureAnnouncement: Boolean? = null,
    val pronouns: Boolean? = null
)
