package com.vallelix.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.vallelix.controller.externalnavigation.ExternalNavigator
import com.vallelix.ui.activities.SelectNetworkActivity
import com.vallelix.util.NavigationUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.SharedStorageUtils
import javax.inject.Inject

/** Injectable entry to the app's screen routing (see [NavigationUtils]). */
class NavigationService @Inject constructor(private val sharedStorageUtils: SharedStorageUtils) {
    fun openSelectNetworkOrMainActivity(activity: Activity, navigator: ExternalNavigator?) =
        NavigationUtils.openSelectNetworkOrMainActivity(activity, navigator)

    /**
     * Leaves the current network (e.g. when its terms are declined): none is active any more, the
     * app's own colours return, and the network picker shows the whole list without opening one.
     */
    fun resetNetwork(context: Context) {
        // Clear the stored network first, so nothing started next reopens it.
        sharedStorageUtils.storeNetworkEid(null)
        NetworkColors.getInstance().reset()
        // Save after the reset, so the stored colours are the app's own too.
        NetworkColors.getInstance().save(context)
        // NEW_TASK lets a non-Activity context start it. CLEAR_TASK drops the back stack, so Back
        // cannot return to the left network's screens.
        context.startActivity(
            SelectNetworkActivity.getStartIntent(context, false)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }
}
