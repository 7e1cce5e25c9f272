package com.vallelix.feature.conversations.list

import androidx.annotation.ColorRes

/**
 * A conversation as the list row and the thread's toolbar show it. A new local conversation has no server
 * conversation yet: it is opened by [otherUserEid] and created by its first message.
 */
data class ConversationUiModel(
    val eid: String,
    val isNewLocalConversation: Boolean,
    val otherUserEid: String?,
    val isDndEnabled: Boolean?,
    val otherUserDisplayName: String?,
    val isOtherUserDeleted: Boolean,
    val isOneOnOne: Boolean,
    val avatarUrl: String?,
    @ColorRes val statusColor: Int?,
    val title: String?,
    val statusText: String?,
    val lastMessage: String? = null,
    val isMuted: Boolean = false,
)
