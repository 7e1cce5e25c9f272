package com.vallelix.extensions

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavDirections

/**
 * Navigates by [directions] only if the current destination has that action. A second tap (or an
 * event delivered twice) after the first one already left the screen is then ignored instead of
 * throwing.
 */
fun NavController.navigateSafe(directions: NavDirections) {
    // When the current screen lacks the action, the call is dropped silently.
    if (currentDestination?.getAction(directions.actionId) != null) {
        navigate(directions)
    }
}

/** As above for an action id (or a destination id known to the graph) with optional arguments. */
fun NavController.navigateSafe(@IdRes resId: Int, args: Bundle? = null) {
    // Without a current destination, before a graph is set, nothing happens.
    val current = currentDestination ?: return
    // A destination id is accepted only if the graph has it and it is not the current screen, so
    // repeated taps do not open it twice.
    if (current.getAction(resId) != null || (current.id != resId && graph.findNode(resId) != null)) {
        navigate(resId, args)
    }
}
