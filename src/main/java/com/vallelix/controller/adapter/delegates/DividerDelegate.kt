/*
 * Supplies a fixed divider row. Any list entry that is the Divider singleton is shown with the
 * section divider layout. It needs no binding because it carries no data.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.extensions.inflater
import nl.vallelix.spar.R

class DividerDelegate(private val context: Context) : AdapterDelegate<DividerDelegate.Divider, DividerDelegate.ViewHolder> {
    /**
     * A singleton marker, so a list can hold the same Divider object wherever a divider should
     * appear.
     */
    object Divider

    /**
     * Uses the marker class's hash as the view type, the same scheme as the other delegates.
     */
    override fun getViewType(): Int {
        return Divider::class.java.hashCode()
    }

    override fun isForViewType(item: Any, position: Int): Boolean {
        return item is Divider
    }

    override fun onCreateViewHolder(group: ViewGroup): ViewHolder {
        // Inflated against the parent without attaching, so the root's layout params from the XML are applied.
        val view = context.inflater.inflate(R.layout.row_section_divider, group, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(item: Divider, holder: ViewHolder) {
        // nothing to do
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
