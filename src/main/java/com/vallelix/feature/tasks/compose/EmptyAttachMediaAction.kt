/*
 * Shared singleton () -> Unit whose invoke does nothing, usable as a no-op callback.
 */
package com.vallelix.feature.tasks.compose

@Suppress("EmptyFunctionBlock")
internal object EmptyAttachMediaAction : () -> Unit {
    override fun invoke() {
        // do nothing
    }
}
