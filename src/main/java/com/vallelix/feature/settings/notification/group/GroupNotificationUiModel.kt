package com.vallelix.feature.settings.notification.group

import com.vallelix.module.data.model.domain.GroupsCollectionType

/** A row of the group notification settings: the switch for all groups of a kind, or one group's. */
sealed class GroupNotificationUiModel {
    /**
     * The switch for all groups of one kind.
     */
    data class HeaderItem(
        val groupCollectionType: GroupsCollectionType,
        val title: String,
        val notificationStatus: Boolean,
    ) : GroupNotificationUiModel()

    /**
     * One group's row, keyed by groupEid.
     */
    data class GroupNotificationItemUiModel(
        val groupEid: String,
        val name: String,
        val notificationStatus: Boolean,
    ) : GroupNotificationUiModel()
}
