package com.vallelix.viewmodel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KFunction1

/**
 * Fragment view binding that lives as long as the fragment's view: `by
 * ViewBindingDelegate(FragmentXBinding::inflate)` inflates it on first read (usually in
 * onCreateView, which returns `binding.root`) and drops it after onDestroyView.
 *
 * Built from `FragmentXBinding::bind`, it binds the fragment's view when the fragment already has
 * one (a layout given to the Fragment constructor) and otherwise inflates the binding's layout.
 */
class ViewBindingDelegate<VB> private constructor(
    private val factory: Factory<VB>
) : ViewLifecycleValue<VB>() {

    /**
     * For `XBinding::inflate`: inflated with the fragment's layout inflater and not attached to a
     * parent.
     */
    constructor(inflate: (LayoutInflater) -> VB) : this(Factory { fragment -> inflate(fragment.layoutInflater) })

    /**
     * For `XBinding::bind`: binds the view the fragment already has, and inflates only while no
     * view exists yet.
     */
    constructor(bind: KFunction1<View, VB>) : this(Factory { fragment ->
        fragment.view?.let { bind(it) } ?: inflateBindingOf(bind, fragment.layoutInflater)
    })

    override fun create(fragment: Fragment): VB = factory.create(fragment)

    private fun interface Factory<VB> {
        fun create(fragment: Fragment): VB
    }

    private companion object {
        /** Calls the static `inflate(LayoutInflater, ViewGroup, boolean)` of the class declaring [bind]. */
        @Suppress("UNCHECKED_CAST")
        fun <VB> inflateBindingOf(bind: KFunction1<View, VB>, inflater: LayoutInflater): VB {
            // Only a function reference carries its declaring class; a lambda or an adapted
            // function fails here.
            val owner = ((bind as? CallableReference)?.owner as? ClassBasedDeclarationContainer)?.jClass
                ?: throw IllegalStateException("$bind is not a view binding's bind method")
            val inflate = owner.getMethod(
                "inflate",
                LayoutInflater::class.java,
                ViewGroup::class.java,
                Boolean::class.javaPrimitiveType
            )
            // The receiver is null because the method is static; with a null parent and attach
            // false, the root comes back unattached.
            return inflate.invoke(null, inflater, null, false) as VB
        }
    }
}
