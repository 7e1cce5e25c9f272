package com.vallelix.util

import android.app.Activity
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Fragment property stored in the fragment's arguments under the property's name, so it survives
 * recreation: `var networkEid by argument<String>()` set in `newInstance`, read later. Reading a
 * non-null property whose argument was never set throws.
 * Values: anything `bundleOf` takes (String, Int, Boolean, enums, Parcelable, Serializable...).
 */
inline fun <reified T> argument(): ReadWriteProperty<Fragment, T> = FragmentArgument(null is T, null)

/** As [argument], but a missing argument reads as `null`. */
fun <T> argumentOrNull(): ReadWriteProperty<Fragment, T?> = FragmentArgument(true, null)

/** As [argument], but a missing argument reads as [default]. */
fun <T> argumentOrDefault(default: T): ReadWriteProperty<Fragment, T> = FragmentArgument(true, default)

/**
 * Activity property read once from the starting intent's extras: `val networkEid by
 * extra<String>("NETWORK_EID")`. A missing extra reads as [default] (`null` when none is given).
 */
fun <T> extra(key: String, default: T? = null): ReadOnlyProperty<Activity, T> = ActivityExtra(key, default)

/** `lazy` without synchronisation, for values only touched from the main thread. */
fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

/**
 * PublishedApi because the inline argument() builds it in callers' code. nullable comes from `null
 * is T`: it is true for argument<String?>() and false for argument<String>().
 */
@PublishedApi
internal class FragmentArgument<T>(
    private val nullable: Boolean,
    private val default: T?
) : ReadWriteProperty<Fragment, T> {

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        // A stored value wins over the default; a missing key reads as the default.
        val value = thisRef.arguments?.get(property.name) ?: default
        check(value != null || nullable) {
            "${thisRef.javaClass.simpleName} has no argument '${property.name}'"
        }
        // Unchecked cast: a stored value of another type fails only where the caller uses it.
        return value as T
    }

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        // Creates the arguments bundle on first set; Fragment refuses new arguments once its state
        // is saved.
        val arguments = thisRef.arguments ?: Bundle().also { thisRef.arguments = it }
        if (value == null) {
            // Null removes the key, so a later read gives the default or throws for a non-null
            // property.
            arguments.remove(property.name)
        } else {
            // bundleOf picks the put method by type and throws for a type a Bundle can't hold.
            arguments.putAll(bundleOf(property.name to value))
        }
    }
}

/**
 * Keeps the first read for the life of the delegate; a later setIntent is not seen.
 */
private class ActivityExtra<T>(
    private val key: String,
    private val default: T?
) : ReadOnlyProperty<Activity, T> {

    private var read = false
    private var value: T? = null

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun getValue(thisRef: Activity, property: KProperty<*>): T {
        if (!read) {
            value = (thisRef.intent?.extras?.get(key) as T?) ?: default
            read = true
        }
        return value as T
    }
}
