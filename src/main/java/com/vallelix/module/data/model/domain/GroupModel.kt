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
enum class GroupsCollectionType {
    RECIPIENTS, CHILDREN, SEARCH,
    // the groups screens' lists (GroupsListFragment); the server's group-lists/{type}
    MY_GROUPS, MY_BASIC_GROUPS, NETWORK_GROUPS, MY_BUSINESS_UNITS, MY_DEPARTMENTS, LOCAL_DEPARTMENTS,
    // group notification settings: the user's groups of one kind, and the same searched
    MY_BASIC_GROUPS_STRUCTURED, MY_BUSINESS_UNITS_STRUCTURED, MY_DEPARTMENTS_STRUCTURED,
    MY_BASIC_GROUPS_SEARCH, MY_BUSINESS_UNITS_SEARCH, MY_DEPARTMENTS_SEARCH
}

fun GroupResponse.toModel() = GroupModel(eid, name, description, avatarUrl, GroupType.fromString(groupType ?: type), hasChildren, parentEid)
