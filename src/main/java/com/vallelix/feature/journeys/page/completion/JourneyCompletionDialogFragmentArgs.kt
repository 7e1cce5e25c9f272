/*
 * Reads the completion dialog's journeyEid from a navigation Bundle; a Bundle without it makes
 * fromBundle throw IllegalArgumentException with the message given.
 */
package com.vallelix.feature.journeys.page.completion

import android.os.Bundle
import androidx.navigation.NavArgs

/** The arguments of the journey completion dialog (journey_navigation.xml). */
data class JourneyCompletionDialogFragmentArgs(val journeyEid: String) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): JourneyCompletionDialogFragmentArgs =
            JourneyCompletionDialogFragmentArgs(requireNotNull(bundle.getString("journeyEid")) { "Argument \"journeyEid\" is missing" })
    }
}
