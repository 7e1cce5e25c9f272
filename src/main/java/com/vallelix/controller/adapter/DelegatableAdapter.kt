package com.vallelix.controller.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate

/**
 * RecyclerView adapter over a mixed list: each item is shown by the first added
 * [AdapterDelegate] whose `isForViewType` accepts it.
 */
class DelegatableAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Order matters: the first delegate accepting an item wins, so add specific delegates before
     * general ones.
     */
    private val delegates = mutableListOf<AdapterDelegate<Any, RecyclerView.ViewHolder>>()

    /**
     * The backing list, never the caller's own list, since every setter copies or rebuilds it.
     */
    private var current: List<Any> = emptyList()

    /** The items shown, as last set. Setting it redraws the whole list (see [setItemsWithDiffs]). */
    var items: List<Any>
        get() = current
        set(value) {
            // Copied so later changes to the caller's list cannot differ from what RecyclerView
            // was told.
            current = value.toList()
            notifyDataSetChanged()
        }

    /** Adds a row type; returns this adapter so calls can be chained. */
    @Suppress("UNCHECKED_CAST")
    fun addDelegate(delegate: AdapterDelegate<*, *>): DelegatableAdapter {
        // The cast is unchecked: a delegate whose isForViewType accepts an item that is no T fails
        // with ClassCastException on bind.
        delegates += delegate as AdapterDelegate<Any, RecyclerView.ViewHolder>
        return this
    }

    /** Replaces the items and redraws the whole list (same as assigning [items]). */
    @JvmName("replaceItems")
    fun setItems(items: List<Any>) {
        this.items = items
    }

    /**
     * Replaces the items and animates only the changes, as [diffCallback] (built from the current
     * [items] and the new ones) finds them.
     */
    fun setItemsWithDiffs(items: List<Any>, diffCallback: DiffUtil.Callback) {
        setItemsWithDiffs(items, callback = diffCallback, detectMoves = true)
    }

    /** As above; [detectMoves] false skips looking for moved items in long lists. */
    fun setItemsWithDiffs(items: List<Any>, callback: DiffUtil.Callback, detectMoves: Boolean = true) {
        // The diff comes from [callback] alone, which was built from the old and new lists;
        // current is not read here.
        val result = DiffUtil.calculateDiff(callback, detectMoves)
        current = items.toList()
        // Dispatched after current is swapped, so rows rebound during the updates read the new
        // items.
        result.dispatchUpdatesTo(this)
    }

    /** Puts [item] at [position] (ignored if out of range) and rebinds that row if [notify]. */
    fun updateItem(item: Any, position: Int, notify: Boolean = true) {
        // An out-of-range position, e.g. 5 in a 3-item list, changes nothing and notifies nothing.
        if (position !in items.indices) return
        // Copy then swap, so a list obtained from [items] earlier stays unchanged.
        val updated = items.toMutableList()
        updated[position] = item
        current = updated
        if (notify) notifyItemChanged(position)
    }

    override fun getItemCount(): Int = items.size

    /**
     * The view type of the delegate matched for this item; throws when no delegate accepts it.
     */
    override fun getItemViewType(position: Int): Int = delegateFor(position).getViewType()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Matched by view type only: with two delegates of equal view type, the first added makes
        // all such holders.
        val delegate = delegates.firstOrNull { it.getViewType() == viewType }
            ?: throw IllegalStateException("No delegate for view type $viewType")
        return delegate.onCreateViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Matches the delegate again; while delegates and items are unchanged it is the one chosen
        // in getItemViewType.
        delegateFor(position).onBindViewHolder(items[position], holder)
    }

    private fun delegateFor(position: Int): AdapterDelegate<Any, RecyclerView.ViewHolder> {
        val item = items[position]
        return delegates.firstOrNull { it.isForViewType(item, position) }
            ?: throw IllegalStateException("No delegate for ${item.javaClass.name} at $position")
    }
}
