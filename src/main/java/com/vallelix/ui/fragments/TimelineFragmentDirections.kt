/*
 * Provides the timeline's navigation action to the journey centre screen as argument-free
 * NavDirections.
 */
package com.vallelix.ui.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import nl.vallelix.spar.R

class TimelineFragmentDirections private constructor() {
    companion object {
        /** The journey centre (the journeys banner). */
        fun actionToJourneyCenterScreen(): NavDirections = ActionOnlyNavDirections(R.id.action_to_journeyCenterScreen)
    }
}
