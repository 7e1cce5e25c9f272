/*
 * Tells DiffUtil how an old and a new group notification list match up. Group rows match by group
 * id and any header matches any header, so a row whose switch changed is seen as changed in place,
 * not removed and added. Contents are compared with the data classes' equals, so a flipped status
 * counts as a change.
 */
package com.vallelix.feature.settings.notification.group

import androidx.recyclerview.widget.DiffUtil

/** Rows are the same when they stand for the same group (or the same header); their content when equal. */
class GroupNotificationSettingsDiffCallback(
    private val oldData: List<GroupNotificationUiModel>,
    private val newData: List<GroupNotificationUiModel>,
) : DiffUtil.Callback() {
    override fun getOldListSize() = oldData.size

    override fun getNewListSize() = newData.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldData[oldItemPosition]
        val new = newData[newItemPosition]
        return when {
            old is GroupNotificationUiModel.GroupNotificationItemUiModel && new is GroupNotificationUiModel.GroupNotificationItemUiModel -> old.groupEid == new.groupEid
            else -> old is GroupNotificationUiModel.HeaderItem && new is GroupNotificationUiModel.HeaderItem
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldData[oldItemPosition] == newData[newItemPosition]
}
