/*
 * Reads the journey eid from the navigation bundle; a missing eid fails with
 * IllegalArgumentException naming the argument.
 */
package com.vallelix.feature.journeys.detail

import android.os.Bundle
import androidx.navigation.NavArgs

/** The arguments of the journey's steps screen (journey_navigation.xml). */
data class JourneyStepsFragmentArgs(val journeyEid: String) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): JourneyStepsFragmentArgs =
            JourneyStepsFragmentArgs(requireNotNull(bundle.getString("journeyEid")) { "Argument \"journeyEid\" is missing" })
    }
}
