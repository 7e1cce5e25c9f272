/*
 * Builds the navigation to the step pager. The bundle keys journeyEid and position match what
 * JourneyPagerFragmentArgs.fromBundle reads.
 */
package com.vallelix.feature.journeys.detail

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import nl.vallelix.spar.R

/** The navigation actions of the journey's steps screen. */
class JourneyStepsFragmentDirections private constructor() {
    private data class ActionToJourneyPagerScreen(val journeyEid: String, val position: Int) : NavDirections {
        override val actionId: Int = R.id.action_to_journey_pager_screen
        /**
         * A getter, so a new bundle is built on each read.
         */
        override val arguments get() = bundleOf("journeyEid" to journeyEid, "position" to position)
    }

    companion object {
        fun actionToJourneyPagerScreen(journeyEid: String, position: Int): NavDirections =
            ActionToJourneyPagerScreen(journeyEid, position)
    }
}
