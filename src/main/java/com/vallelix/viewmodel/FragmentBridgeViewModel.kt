package com.vallelix.viewmodel

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.annotation.IdRes
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.view.FabAction
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject

/**
 * The link between a host activity that is a [BridgeViewModel] (the main screen) and the fragments
 * it shows as navigation destinations. Both get it from the activity's view model store, so it
 * outlives the fragments' views.
 *
 * - Destinations describe how the host should look for them ([updateActivityConfiguration]); the
 *   host applies the configuration of whichever destination is current.
 * - The host passes its own events on to the shown destination ([observeActivityCalls]), e.g. a tap
 *   on its floating action button.
 * - A child screen can take over back presses to hand a result to the screen below it
 *   ([executeOnBackPressViaOverride], [setSavedStateOnPreviousBackStackEntry], [overrideBackPress]).
 */
class FragmentBridgeViewModel @Inject constructor() : ViewModel() {

    /**
     * Starts as an empty map rather than null, so readers see no configurations before the first
     * update.
     */
    private val activityConfigurations = MutableLiveData<Map<Int, ActivityConfiguration>>(emptyMap())
    private val activityCalls = MutableLiveData<ActivityCalls>()
    /**
     * Destination ids whose back press is taken over. It is checked on every press, so turning one
     * off takes effect at once without removing the callback.
     */
    private val backPressOverrides = mutableSetOf<Int>()

    /** The host's look for destination [navigationId]; the latest one for a destination wins. */
    @MainThread
    fun updateActivityConfiguration(@IdRes navigationId: Int, config: ActivityConfiguration) {
        // Builds a new map instead of changing the old one, so observers always get a new value; a
        // repeated id replaces its earlier configuration.
        activityConfigurations.value = activityConfigurations.value.orEmpty() + (navigationId to config)
    }

    /** Host side: the configuration destination [navigationId] asked for, if it did. */
    fun getActivityConfiguration(@IdRes navigationId: Int): ActivityConfiguration? =
        activityConfigurations.value?.get(navigationId)

    /** Host side: called with all configurations, now and after each update. */
    fun observeActivityConfigurations(owner: LifecycleOwner, observer: (Map<Int, ActivityConfiguration>) -> Unit) {
        activityConfigurations.observe(owner) { observer(it) }
    }

    /** Host side: its floating action button was tapped for [fabAction]. */
    @MainThread
    fun onFabClicked(fabAction: FabAction) {
        // Each tap gets a new OneShot, so an observer that gets this value again does not act on
        // the tap a second time once it was read.
        activityCalls.value = ActivityCalls(fabAction = OneShot(fabAction))
    }

    /**
     * Destination side: called with what the host asks of the destination, for as long as [owner]
     * lives. Each call's events are read once, as `calls.fabAction.get(calls)`.
     */
    fun observeActivityCalls(owner: LifecycleOwner, observer: (ActivityCalls) -> Unit) {
        activityCalls.observe(owner) { observer(it) }
    }

    /**
     * Takes over the back press while destination [excludingFragmentId] is the current one: the
     * host's usual back navigation is left out for that destination, [onBackPressAction] runs
     * instead (e.g. handing the screen's choice to the one below it), and then the destination is
     * popped. Holds while [viewLifecycleOwner] lives and until [overrideBackPress] turns it off;
     * other destinations' back presses pass through unchanged.
     */
    @MainThread
    fun executeOnBackPressViaOverride(
        viewLifecycleOwner: LifecycleOwner,
        navController: NavController,
        @IdRes excludingFragmentId: Int,
        onBackPressAction: () -> Unit
    ) {
        // Recorded before the dispatcher lookup, so the override stays on even when no dispatcher
        // is found and no callback is added.
        overrideBackPress(excludingFragmentId, true)
        // The NavController's context may be a wrapper, so the wrapper chain is walked to find the
        // dispatcher's owner.
        val dispatcher = navController.context.findBackPressedDispatcherOwner()?.onBackPressedDispatcher ?: return
        // Tied to the view's lifecycle: the callback is removed with that view, and a recreated
        // view adds its own.
        dispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Both checks are needed because the callback sees every back press while the view
                // lives, including those of other destinations on top.
                if (navController.currentDestination?.id == excludingFragmentId && excludingFragmentId in backPressOverrides) {
                    onBackPressAction()
                    // Returns only when something was popped; otherwise the press goes on to the
                    // normal handling below.
                    if (navController.popBackStack()) return
                }
                // Not this destination's back press (or nothing left to pop): pass it on.
                isEnabled = false
                // Disabled first so that dispatching again skips this callback instead of
                // re-entering it; it is re-enabled for the next press.
                dispatcher.onBackPressed()
                isEnabled = true
            }
        })
    }

    /** Turns the back-press override of destination [destinationId] on or off. */
    @MainThread
    fun overrideBackPress(@IdRes destinationId: Int, override: Boolean) {
        // A set, so turning an override on twice stores one entry and a single call turns it off.
        if (override) backPressOverrides += destinationId else backPressOverrides -= destinationId
    }

    /** Hands [savedStateData] to the screen below the current one, through its SavedStateHandle. */
    fun setSavedStateOnPreviousBackStackEntry(navController: NavController, savedStateData: Map<String, Any?>) {
        // With no entry below the current one, the data is dropped.
        val handle = navController.previousBackStackEntry?.savedStateHandle ?: return
        // Each key is set on its own; a null value is stored as null, not removed.
        savedStateData.forEach { (key, value) -> handle[key] = value }
    }

    /**
     * Stops with null at a context that is neither a dispatcher owner nor a wrapper.
     */
    private tailrec fun Context.findBackPressedDispatcherOwner(): OnBackPressedDispatcherOwner? = when (this) {
        is OnBackPressedDispatcherOwner -> this
        is ContextWrapper -> baseContext.findBackPressedDispatcherOwner()
        else -> null
    }

    /** What the host asks of the shown destination; each event is read once. */
    class ActivityCalls(val fabAction: OneShot<FabAction> = OneShot.empty())
}
