package com.vallelix.ui

import androidx.recyclerview.widget.DiffUtil
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

/**
 * Diff of two item lists of any kinds. Two items are the same row when they are of the same class
 * and have the same identity: their `eid` (or `id`, or `stepEid`) when the class has one, else equality. A row
 * is unchanged when the items are equal.
 */
class CommonDiffUtilCallback(
    private val oldItems: List<Any>,
    private val newItems: List<Any>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldItems[oldItemPosition]
        val new = newItems[newItemPosition]
        // The same instance is the same row, found without reflection.
        if (old === new) return true
        // Items of different classes are never the same row, even when their eids are equal.
        if (old.javaClass != new.javaClass) return false
        // With no identity getter the row is found by equality, so any content change shows as a
        // removal plus an insertion.
        val identity = identityGetter(old.javaClass) ?: return old == new
        return identity.invoke(old) == identity.invoke(new)
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]

    private companion object {
        /** Class -> its public no-argument getEid()/getId()/getStepEid(), or [NONE]. */
        val identities = ConcurrentHashMap<Class<*>, Any>()
        /**
         * Marks classes without a getter, since a ConcurrentHashMap can't hold null; without it
         * the lookup would repeat on every comparison.
         */
        val NONE = Any()

        fun identityGetter(type: Class<*>): Method? {
            val found = identities.getOrPut(type) {
                // The first name found wins: a class with both getEid and getId is keyed by its
                // eid.
                sequenceOf("getEid", "getId", "getStepEid")
                    .mapNotNull { name -> runCatching { type.getMethod(name) }.getOrNull() }
                    .firstOrNull() ?: NONE
            }
            return found as? Method
        }
    }
}
