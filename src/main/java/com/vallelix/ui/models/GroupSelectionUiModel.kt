package com.vallelix.ui.models

import com.vallelix.module.data.model.domain.GroupType

/** A row of the group picker; [hasChildren] lets the user open its subgroups. */
data class GroupSelectionUiModel(
    val eid: String,
    val name: String,
    val description: String?,
    val avatarUrl: String?,
    val avatarText: String?,
    val type: GroupType,
    val hasChildren: Boolean,
    val enabled: Boolean,
    val isSelected: Boolean,
)
