package com.vallelix.controller.adapter.delegates

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One row type of a [com.vallelix.controller.adapter.DelegatableAdapter]: says which items it
 * shows, makes their view holders and binds them.
 */
interface AdapterDelegate<T, VH : RecyclerView.ViewHolder> {

    /** The RecyclerView view type of this delegate's rows; unique within one adapter. */
    fun getViewType(): Int

    /** Whether this delegate shows [item], found at [position]. */
    fun isForViewType(item: Any, position: Int): Boolean

    /**
     * Creates an unbound holder; its item arrives in onBindViewHolder.
     */
    fun onCreateViewHolder(parent: ViewGroup): VH

    /**
     * [item] is one this delegate accepted; holders are reused, so each bind must set every view.
     */
    fun onBindViewHolder(item: T, holder: VH)
}
