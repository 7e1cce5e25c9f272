package com.vallelix.module.data.model.domain

import com.vallelix.module.data.model.api.response.GroupResponse

/** A group of the network (or the network itself, [type] NETWORK). */
data class GroupModel(
    val eid: String,
    val name: String,
    val description: String?,
    val avatarUrl: String?,
    val type: GroupType,
    val hasChildren: Boolean,
    val parentEid: String?,
)

/** The lists of groups the app keeps. */
enum class GroupsCollectionType { RECIPIENTS, CHILDREN, SEARCH }

fun GroupResponse.toModel() = GroupModel(eid, name, description, avatarUrl, GroupType.fromString(type), hasChildren, parentEid)
