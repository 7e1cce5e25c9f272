package com.vallelix.module.data.model.api.request

/** Changes one or more settings of a message; null leaves a setting as it is. [pinnedUntil]: epoch millis, 0 for no end. */
data class MessageSettingsRequest(
    val isLocked: Boolean? = null,
    val isCommentable: Boolean? = null,
    val isReactable: Boolean? = null,
    val isSubscribed: Boolean? = null,
    val isPinned: Boolean? = null,
    val pinnedUntil: Long? = null,
)
