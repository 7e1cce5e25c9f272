/*
 * Wraps a Kotlin lambda as a lifecycle Observer that passes each changed value to it and exposes
 * the lambda as its function delegate.
 */
package com.vallelix.feature.tasks.compose

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

private class ComposeTaskFragmentObserver<T>(private val function: (T) -> Unit) :
    Observer<T>,
    FunctionAdapter {
    @Suppress("IgnoredReturnValue")
    override fun onChanged(value: T) = function(value)

    /**
     * Two wrappers of the same lambda compare equal, and hashCode uses that same delegate so it
     * stays consistent with equals.
     */
    override fun equals(other: Any?): Boolean = other is Observer<*> && other is FunctionAdapter &&
        functionDelegate == other.functionDelegate

    override fun hashCode(): Int = functionDelegate.hashCode()

    override fun getFunctionDelegate(): Function<*> = function
}
