/*
 * Extension helpers on API response and domain types. They pull file URLs or names out of
 * attachments, pick localized names and labels with an "en-US" fallback, and test comma-separated
 * permission strings. They also turn a GroupResponse, along with its parents, into a
 * RecipientGroupResponse and cut an embed list down by whether each embed has a giphy id.
 */
@file:JvmName("ModelExtensions")

package com.vallelix.module.data.model

import com.vallelix.module.data.model.api.response.ApplicationResponse
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.RecipientGroupResponse
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.LocalAttachment
import com.vallelix.module.data.model.domain.RecipientGroupModel

/**
 * mapNotNull drops attachments whose URL is null, so the result can be shorter than the input and
 * its positions need not match getFileNames.
 */
fun List<LocalAttachment>.getFileUrls(): List<String> = mapNotNull { attachment ->
    attachment.fileUrl
}

fun List<LocalAttachment>.getFileNames(): List<String> = mapNotNull { attachment ->
    attachment.fileName
}

fun ApplicationResponse.findEntryWithPosition(position: String): ApplicationResponse.Entry? =
    this.entries?.firstOrNull { it.position == position }

/**
 * Tries the exact tag first and then "en-US". Returns null if neither exists or if name is null.
 */
fun ApplicationResponse.findName(localeTag: String): String? =
    this.name?.get(localeTag) ?: this.name?.get("en-US")

fun ApplicationResponse.Entry.findLabel(localeTag: String): String? {
    // Any Dutch variant, such as "nl-BE", is mapped to "nl-NL". Other tags are used unchanged.
    val language = when {
        localeTag.startsWith("nl-") -> "nl-NL"
        else -> localeTag
    }
    return this.label?.get(language) ?: this.label?.get("en-US")
}
/**
 * Lookup order is locale label, "en-US", the first label in the map, and finally the literal
 * "app", so the result is never null.
 */
fun ApplicationResponse.Entry.findLabelWithFailSafe(localeTag: String): String =
    findLabel(localeTag) ?: label?.entries?.firstOrNull()?.value ?: "app"

/**
 * Matches whole tokens after splitting on commas without trimming: "read,write" contains "write"
 * but "read, write" does not. Null metadata or permissions give false.
 */
fun GroupResponse.hasPermission(permission: String): Boolean =
    this.endUserMetadata?.permissions?.split(",")?.contains(permission) == true

fun RecipientGroupResponse.hasPermission(permission: String): Boolean =
    this.endUserMetadata?.permissions?.split(",")?.contains(permission) == true

fun RecipientGroupModel.hasPermission(permission: String): Boolean =
    this.endUserMetadata?.permissions?.split(",")?.contains(permission) == true

fun GroupResponse.isBasicGroup() =
    this.groupType?.let { GroupType.isBasicGroup(it) } ?: false

/**
 * Calls itself on parent, so the whole ancestor chain is converted.
 */
fun GroupResponse.toRecipientGroup(): RecipientGroupResponse =
    RecipientGroupResponse(
        eid = eid,
        type = type,
        name = name,
        emblemThumbnailUrl = emblemThumbnailUrl,
        defaultEmblemThumbnailUrl = defaultEmblemThumbnailUrl,
        groupType = groupType,
        parent = parent?.toRecipientGroup(),
        endUserMetadata = endUserMetadata?.let {
        RecipientGroupResponse.EndUserMetadata(
            permissions = it.permissions,
            role = it.role,
            isMember = it.isMember
        )
    }
)

/**
 * The distinctBy key is a Boolean, so at most two embeds remain: the first with a giphy id and the
 * first without, in list order.
 */
fun List<MessageResponse.Embed>.getSupportedEmbedSize() =
    distinctBy { (it.metadata.giphyId != null) }.take(2)
