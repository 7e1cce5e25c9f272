package com.vallelix.ui.activities

import com.vallelix.ui.view.FabState

/**
 * How the host activity dresses itself while a destination is shown: a destination hands it over
 * with FragmentBridgeViewModel.updateActivityConfiguration(destinationId, configuration), and the
 * main screen applies it whenever that destination is the current one.
 *
 * @property title the action bar's title.
 * @property elevation the action bar's elevation in dp (0 where the destination shows tabs right
 * below it).
 * @property fabState the floating action button.
 * @property shouldShowVallelixLogo whether the action bar shows the app's logo before the title.
 * @property shouldShowProfile whether the action bar offers its search action
 * (`R.id.action_search`), which the destination handles in its onOptionsItemSelected (people,
 * groups, the network timeline while search is on). Positional callers pass it fifth.
 * @property isRestricted the destination's content is restricted for this user (a restricted
 * timeline): the host then shows no floating action button, whatever [fabState] says.
 * @property bottomNavigationVisibility whether the bottom navigation shows.
 */
data class ActivityConfiguration @JvmOverloads constructor(
    val title: String,
    val elevation: Float,
    val fabState: FabState,
    val shouldShowVallelixLogo: Boolean,
    val shouldShowProfile: Boolean = false,
    val isRestricted: Boolean = false,
    val bottomNavigationVisibility: Boolean = true
)
