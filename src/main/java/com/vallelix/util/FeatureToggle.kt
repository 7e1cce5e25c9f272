package com.vallelix.util

/** A value behind a feature switch: [Enabled] carries it, [Disabled] means the feature is off. */
sealed class FeatureToggle<out T> {
    data class Enabled<out T>(val value: T) : FeatureToggle<T>()
    /**
     * Typed with Nothing, so through the out variance the one object fits every FeatureToggle<T>.
     */
    object Disabled : FeatureToggle<Nothing>()
}
