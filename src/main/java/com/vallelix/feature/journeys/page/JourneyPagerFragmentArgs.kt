package com.vallelix.feature.journeys.page

import android.os.Bundle
import androidx.navigation.NavArgs

/** The arguments of the step pager (journey_navigation.xml): the journey, and the step to open at. */
data class JourneyPagerFragmentArgs(val journeyEid: String, val position: Int) : NavArgs {
    /**
     * A missing position becomes 0. A missing journeyEid throws IllegalArgumentException.
     */
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): JourneyPagerFragmentArgs = JourneyPagerFragmentArgs(
            requireNotNull(bundle.getString("journeyEid")) { "Argument \"journeyEid\" is missing" },
            bundle.getInt("position")
        )
    }
}
