package com.vallelix.viewmodel

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A value that belongs to one view of a fragment: made on first read (which may be inside
 * onCreateView, before the view exists) and dropped once the view is gone, after onDestroyView,
 * so the next view gets a new one and the old view is not kept alive.
 */
abstract class ViewLifecycleValue<T> internal constructor() : ReadOnlyProperty<Fragment, T> {

    /**
     * A marker object rather than null, so a value that is itself null is still cached.
     */
    private var value: Any? = UNSET
    private var watching = false

    /** Makes the value for the fragment's current (or about to be created) view. */
    protected abstract fun create(fragment: Fragment): T

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        if (!watching) {
            // Registered once per delegate and never removed, so one observer resets the value for
            // every view the fragment gets.
            watching = true
            // The live data is set to null right after onDestroyView, which may still use the value.
            thisRef.viewLifecycleOwnerLiveData.observeForever(Observer<LifecycleOwner?> { owner ->
                if (owner == null) value = UNSET
            })
        }
        // A read after the reset and before the next view makes a new value.
        if (value === UNSET) value = create(thisRef)
        return value as T
    }

    private object UNSET
}
