/*
 * Two adapter delegates draw the header and group rows of the group notification list with one
 * shared row layout and view holder. Each bind first clears the switch listener and sets the
 * checked state from the row's model. It then installs a listener that hands a copy of the model
 * with the new status to the callback, so setting the state while binding reaches no callback. The
 * header row has no tap action; a group row's tap passes its model on.
 */
package com.vallelix.feature.settings.notification.group

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import nl.vallelix.vallelix.databinding.ItemGroupNotificationBinding

/**
 * Shared by both delegates; it only holds the binding.
 */
class GroupNotificationViewHolder(val binding: ItemGroupNotificationBinding) : RecyclerView.ViewHolder(binding.root)

/**
 * Inflated without attaching to the parent, since RecyclerView adds the view itself.
 */
private fun inflateRow(parent: ViewGroup) =
    GroupNotificationViewHolder(ItemGroupNotificationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

/** The switch for all the user's groups of a kind; a flip hands the header with its new status over. */
class GroupNotificationHeaderDelegate(
    private val onItemCheckedChange: (GroupNotificationUiModel.HeaderItem) -> Unit,
) : AdapterDelegate<GroupNotificationUiModel.HeaderItem, GroupNotificationViewHolder> {
    /**
     * The class hash keeps the header's view type apart from the group rows'.
     */
    override fun getViewType() = GroupNotificationUiModel.HeaderItem::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is GroupNotificationUiModel.HeaderItem

    override fun onCreateViewHolder(parent: ViewGroup) = inflateRow(parent)

    override fun onBindViewHolder(item: GroupNotificationUiModel.HeaderItem, holder: GroupNotificationViewHolder) = with(holder.binding) {
        groupNotificationName.text = item.title
        // Cleared first, so a recycled row's old listener is not called by the isChecked below
        // with another row's value.
        groupNotificationSwitch.setOnCheckedChangeListener(null)
        groupNotificationSwitch.isChecked = item.notificationStatus
        groupNotificationSwitch.setOnCheckedChangeListener { _, checked -> onItemCheckedChange(item.copy(notificationStatus = checked)) }
        // Removes any tap handler, so tapping the header row does nothing.
        root.setOnClickListener(null)
    }
}

/** One group's switch; a tap on the row opens the group. */
class GroupNotificationSettingDelegate(
    private val onItemCheckedChange: (GroupNotificationUiModel.GroupNotificationItemUiModel) -> Unit,
    private val onItemCLick: (GroupNotificationUiModel.GroupNotificationItemUiModel) -> Unit,
) : AdapterDelegate<GroupNotificationUiModel.GroupNotificationItemUiModel, GroupNotificationViewHolder> {
    override fun getViewType() = GroupNotificationUiModel.GroupNotificationItemUiModel::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is GroupNotificationUiModel.GroupNotificationItemUiModel

    override fun onCreateViewHolder(parent: ViewGroup) = inflateRow(parent)

    override fun onBindViewHolder(item: GroupNotificationUiModel.GroupNotificationItemUiModel, holder: GroupNotificationViewHolder) = with(holder.binding) {
        groupNotificationName.text = item.name
        // Group rows always show the switch.
        groupNotificationSwitch.isVisible = true
        groupNotificationSwitch.setOnCheckedChangeListener(null)
        groupNotificationSwitch.isChecked = item.notificationStatus
        groupNotificationSwitch.setOnCheckedChangeListener { _, checked -> onItemCheckedChange(item.copy(notificationStatus = checked)) }
        // onItemCLick gets the model as bound, with the status it had then.
        root.setOnClickListener { onItemCLick(item) }
    }
}
