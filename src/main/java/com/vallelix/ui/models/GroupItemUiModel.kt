package com.vallelix.ui.models

import com.vallelix.module.data.model.api.response.GroupResponse

/** A group's row in a list of groups; [role] is the signed-in user's ("admin", "member"; empty when not a member). */
data class GroupItemUiModel(
    val eid: String,
    val name: String,
    val description: String?,
    val role: String,
    val groupType: String?,
    val hasChildren: Boolean,
)

/**
 * A null role becomes an empty string, so rows need no null check for non-members.
 */
fun GroupResponse.toItemUiModel() = GroupItemUiModel(eid, name, description, role.orEmpty(), groupType, hasChildren)
