package com.vallelix.module.data.model.api.response

/** A group as a message's recipient, with its parent group and the user's standing in it. */
data class RecipientGroupResponse(
    val eid: String,
    val type: String?,
    val name: String,
    val emblemThumbnailUrl: String?,
    val defaultEmblemThumbnailUrl: String?,
    val groupType: String?,
    val parent: RecipientGroupResponse?,
    val endUserMetadata: EndUserMetadata?,
) {
    /** [permissions] is a comma-separated list. */
    data class EndUserMetadata(val permissions: String?, val role: String?, val isMember: Boolean)
}
