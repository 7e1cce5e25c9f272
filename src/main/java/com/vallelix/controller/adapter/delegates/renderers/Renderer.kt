package com.vallelix.controller.adapter.delegates.renderers

/** Shows one kind of item in views it was given. */
interface Renderer<in T> {
    /**
     * T is contravariant (in), so a renderer of a supertype can be used where a renderer of a
     * subtype is expected.
     */
    fun render(item: T)
}
