package com.vallelix.viewmodel

import androidx.fragment.app.Fragment

/**
 * Fragment property that holds one instance per view (an adapter, a listener): `by
 * ViewLifecycleAwareDelegate { DelegatableAdapter() }` makes it on first use and makes a new one
 * for the next view after the previous view was destroyed.
 */
class ViewLifecycleAwareDelegate<T>(private val initializer: () -> T) : ViewLifecycleValue<T>() {

    /**
     * Called again for each new view, so the initializer must make a new instance each time and
     * not return a shared one.
     */
    override fun create(fragment: Fragment): T = initializer()
}
