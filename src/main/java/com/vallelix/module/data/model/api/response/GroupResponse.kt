package com.vallelix.module.data.model.api.response

/** A group as the API returns it; [type] "network" for the network itself. */
data class GroupResponse(
    val eid: String = "",
    val name: String = "",
    val description: String? = null,
    val avatarUrl: String? = null,
    val type: String? = null,
    val hasChildren: Boolean = false,
    val parentEid: String? = null,
    /** "basic", "business_unit" or "department". */
    val groupType: String? = null,
    /** The signed-in user's role in the group: "admin", "member", or null when not a member. */
    val role: String? = null,
    val memberCount: Int = 0,
    /** When the group was made, ISO 8601. */
    val created: String? = null,
    /** The top folder of the group's files; null when it has none. */
    val rootFolderEid: String? = null,
    val emblemThumbnailUrl: String? = null,
    val defaultEmblemThumbnailUrl: String? = null,
    val parent: GroupResponse? = null,
    /** The user's standing in the group; [EndUserMetadata.permissions] is a comma-separated list. */
    val endUserMetadata: EndUserMetadata? = null,
) {
    /**
     * Permissions stay one comma-separated string here, so a check has to split it on commas. A
     * plain substring test would find one name inside a longer one. A missing isMember reads as
     * not a member.
     */
    data class EndUserMetadata(val permissions: String? = null, val role: String? = null, val isMember: Boolean = false)
}
