/*
 * Holds one argument-free NavDirections factory for the email confirmation action; the private
 * constructor blocks instances.
 */
package com.vallelix.feature.emailconfirmation.screen

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import nl.vallelix.spar.R

class EnterEmailConfirmationFragmentDirections private constructor() {
  companion object {
    fun actionToEmailConfirmationFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_to_emailConfirmationFragment)
  }
}
