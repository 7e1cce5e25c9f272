/*
 * Builds the argument-free navigation action from the email confirmation screen to the confirmed
 * screen.
 */
package com.vallelix.feature.emailconfirmation.screen

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import nl.vallelix.spar.R

class EmailConfirmationFragmentDirections private constructor() {
    companion object {
        fun actionToEmailConfirmedFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_emailConfirmedFragment)
    }
}
