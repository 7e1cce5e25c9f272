package com.vallelix.feature.conversations.thread

import com.vallelix.feature.conversations.list.ConversationUiModel
import com.vallelix.module.data.model.api.response.ConversationResponse
import com.vallelix.viewmodel.rx.OneShot

/** A thread: its conversation, the other members, the messages (newest first) and the screen's one-shot events. */
data class ConversationThreadState(
    val conversation: ConversationUiModel?,
    val conversationParticipants: List<ConversationResponse.Participant>,
    val isNextPageLoading: Boolean,
    val error: Boolean,
    /** The server's eid of a conversation started from users. */
    val upgradeToRealConversation: OneShot<String>,
    val leaveConversation: OneShot<Unit>,
    /** The network and the other user whose profile to open. */
    val openUserProfile: OneShot<Pair<String, String>>,
    val markAsRead: OneShot<Unit>,
    /** The network whose conversation settings to open. */
    val openConversationSettings: OneShot<String>,
    val messages: List<ConversationMessageUiModel> = emptyList(),
    val isLoading: Boolean = false,
    val hasMore: Boolean = false,
)
