/*
 * Builds the navigation from the step pager to the journey completion dialog, with the journey eid
 * under "journeyEid".
 */
package com.vallelix.feature.journeys.page

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import nl.vallelix.spar.R

/** The navigation actions of the step pager. */
class JourneyPagerFragmentDirections private constructor() {
    private data class ActionOpenJourneyCompletionDialog(val journeyEid: String) : NavDirections {
        override val actionId: Int = R.id.action_open_journey_completion_dialog
        /**
         * A getter, so a new bundle is built on each read.
         */
        override val arguments get() = bundleOf("journeyEid" to journeyEid)
    }

    companion object {
        fun actionOpenJourneyCompletionDialog(journeyEid: String): NavDirections = ActionOpenJourneyCompletionDialog(journeyEid)
    }
}
