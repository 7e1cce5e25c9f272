package com.vallelix.service

import android.app.Activity
import com.vallelix.controller.externalnavigation.ExternalNavigator
import com.vallelix.util.NavigationUtils
import javax.inject.Inject

/** Injectable entry to the app's screen routing (see [NavigationUtils]). */
class NavigationService @Inject constructor() {
    fun openSelectNetworkOrMainActivity(activity: Activity, navigator: ExternalNavigator?) =
        NavigationUtils.openSelectNetworkOrMainActivity(activity, navigator)
}
