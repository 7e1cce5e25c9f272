package com.vallelix.storage.repository.featuretoggle

/**
 * Toggles a developer sets on the device (debug screen; read in development builds only). A Boolean switches
 * the network toggle of the same name on; [apiVersions] lists API versions to request (comma-separated, the
 * highest wins). Mutable, with one no-argument constructor and only Boolean/String fields, because the debug
 * screen builds and fills instances by reflection; Gson stores it.
 */
class LocalFeatureToggleModel {
    /**
     * Kept as a String because the debug screen fills only Boolean and String fields.
     */
    var apiVersions: String = ""
    var commentsOnComments: Boolean = false
    var separateCommentsAndReaction: Boolean = false
    var translationVisibility: Boolean = false
    var timelineFormatting: Boolean = false
    var timelineFormattingMobileEditor: Boolean = false
    var giphyIntegration: Boolean = false
    var acknowledgeableNews: Boolean = false
    var taskManagement: Boolean = false
    var taskFiltersAndTabsRedesign: Boolean = false
    var taskCompletedFilter: Boolean = false
    var tags: Boolean = false
    var plannedDate: Boolean = false
    var dynamicPages: Boolean = false
    var employeeJourney: Boolean = false
    var featureAnnouncement: Boolean = false
    var pronouns: Boolean = false

    /**
     * Every field must be listed here. A field left out is ignored by equals, hashCode and
     * toString, so a save that changes only that field counts as equal and is skipped.
     */
    private fun values(): List<Any> = listOf(
        apiVersions, commentsOnComments, separateCommentsAndReaction, translationVisibility, timelineFormatting,
        timelineFormattingMobileEditor, giphyIntegration, acknowledgeableNews, taskManagement,
        taskFiltersAndTabsRedesign, taskCompletedFilter, tags, plannedDate, dynamicPages, employeeJourney,
        featureAnnouncement, pronouns
    )

    /**
     * Value equality, which the streams' equal-save skipping relies on.
     */
    override fun equals(other: Any?): Boolean = other is LocalFeatureToggleModel && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String = "LocalFeatureToggleModel${values()}"
}
