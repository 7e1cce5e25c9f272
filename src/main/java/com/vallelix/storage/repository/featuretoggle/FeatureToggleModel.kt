package com.vallelix.storage.repository.featuretoggle

import com.vallelix.module.data.model.api.response.FeaturesResponse

/**
 * The feature toggles in force: the active network's toggles ([FeaturesResponse]), each of which a developer can
 * also switch on locally ([LocalFeatureToggleModel], development builds only). Stored as JSON by
 * FeatureToggleRepositoryCo; the defaults (all off) are what a missing or unreadable store gives.
 */
data class FeatureToggleModel(
    val commentsOnComments: Boolean = false,
    val separateCommentsAndReaction: Boolean = false,
    val isTranslationVisibilityEnabled: Boolean = false,
    val timelineFormatting: Boolean = false,
    val timelineFormattingMobileEditor: Boolean = false,
    val isGiphyIntegrationEnabled: Boolean = false,
    val acknowledgeableNews: Boolean = false,
    val taskManagement: Boolean = false,
    val taskFiltersAndTabsRedesign: Boolean = false,
    val taskCompletedFilter: Boolean = false,
    val tagsEnabled: Boolean = false,
    val plannedDateEnabled: Boolean = false,
    val dynamicPages: Boolean = false,
    val employeeJourney: Boolean = false,
    val isFeatureAnnouncementEnabled: Boolean = false,
    val pronouns: Boolean = false
) {
    /** [isGiphyIntegrationEnabled] for callers that read it as a call. */
    @JvmName("giphyIntegrationEnabled")
    fun isGiphyIntegrationEnabled(): Boolean = isGiphyIntegrationEnabled

    /**
     * Each combined toggle is on when either side is on. A local switch can only turn a toggle on,
     * never off. For example, network true and local false gives on; network null and local true
     * gives on. Some names differ between the two sides: translationVisibility becomes
     * isTranslationVisibilityEnabled, tags becomes tagsEnabled, and plannedDate becomes
     * plannedDateEnabled. Adding a toggle means adding it to FeaturesResponse,
     * LocalFeatureToggleModel and this mapping.
     */
    companion object {
        /** A toggle is on when the network reports it on, or when it is switched on locally. */
        fun getCombinedToggles(networkToggles: FeaturesResponse, localToggles: LocalFeatureToggleModel) = FeatureToggleModel(
            commentsOnComments = networkToggles.commentsOnComments.isOn() || localToggles.commentsOnComments,
            separateCommentsAndReaction = networkToggles.separateCommentsAndReaction.isOn() || localToggles.separateCommentsAndReaction,
            isTranslationVisibilityEnabled = networkToggles.translationVisibility.isOn() || localToggles.translationVisibility,
            timelineFormatting = networkToggles.timelineFormatting.isOn() || localToggles.timelineFormatting,
            timelineFormattingMobileEditor = networkToggles.timelineFormattingMobileEditor.isOn() || localToggles.timelineFormattingMobileEditor,
            isGiphyIntegrationEnabled = networkToggles.giphyIntegration.isOn() || localToggles.giphyIntegration,
            acknowledgeableNews = networkToggles.acknowledgeableNews.isOn() || localToggles.acknowledgeableNews,
            taskManagement = networkToggles.taskManagement.isOn() || localToggles.taskManagement,
            taskFiltersAndTabsRedesign = networkToggles.taskFiltersAndTabsRedesign.isOn() || localToggles.taskFiltersAndTabsRedesign,
            taskCompletedFilter = networkToggles.taskCompletedFilter.isOn() || localToggles.taskCompletedFilter,
            tagsEnabled = networkToggles.tags.isOn() || localToggles.tags,
            plannedDateEnabled = networkToggles.plannedDate.isOn() || localToggles.plannedDate,
            dynamicPages = networkToggles.dynamicPages.isOn() || localToggles.dynamicPages,
            employeeJourney = networkToggles.employeeJourney.isOn() || localToggles.employeeJourney,
            isFeatureAnnouncementEnabled = networkToggles.featureAnnouncement.isOn() || localToggles.featureAnnouncement,
            pronouns = networkToggles.pronouns.isOn() || localToggles.pronouns
        )

        /**
         * A toggle the server leaves out (null) counts as off, the same as false.
         */
        private fun Boolean?.isOn() = this == true
    }
}
