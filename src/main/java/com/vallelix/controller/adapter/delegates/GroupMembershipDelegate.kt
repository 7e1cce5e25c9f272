/*
 * Shows the timeline's group membership tile as a single text row in a DelegatableAdapter list and
 * reports taps with the tile shown. The click listener is set once per holder and reads the item
 * field, which bind replaces on each reuse, so a recycled holder reports the tile it now shows.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.vallelix.extensions.getInflater
import com.vallelix.ui.models.GroupMembershipTileUiModel

import nl.vallelix.vallelix.databinding.ViewTimelineGroupMembershipTileBinding

/** The group membership tile of a timeline; a tap reports the tile to [onClick]. */
class GroupMembershipDelegate(
    private val context: Context,
    private val onClick: (GroupMembershipTileUiModel) -> Unit,
) : AdapterDelegate<GroupMembershipTileUiModel, GroupMembershipDelegate.ViewHolder> {

    override fun getViewType(): Int = GroupMembershipTileUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is GroupMembershipTileUiModel

    /**
     * Inflates with the delegate's own context rather than the parent's.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(ViewTimelineGroupMembershipTileBinding.inflate(context.getInflater(), parent, false))

    override fun onBindViewHolder(item: GroupMembershipTileUiModel, holder: ViewHolder) {
        holder.bind(item)
    }

    inner class ViewHolder(private val binding: ViewTimelineGroupMembershipTileBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /** Set in bind; the click listener reads it when clicked. */
        private lateinit var item: GroupMembershipTileUiModel

        /**
         * Runs once when the holder is made; a tap before the first bind would find the lateinit
         * item unset.
         */
        init {
            itemView.setOnClickListener { onClick(item) }
        }

        fun bind(item: GroupMembershipTileUiModel) {
            this.item = item
            binding.groupMembershipTextView.text = item.text
        }
    }
}
