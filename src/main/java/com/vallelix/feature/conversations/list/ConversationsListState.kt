package com.vallelix.feature.conversations.list

import com.vallelix.viewmodel.rx.OneShot

/** The conversation list: its rows, paging flags, a failed load, and the picker to open for a new conversation (its title). */
data class ConversationsListState(
    val conversations: List<ConversationUiModel> = emptyList(),
    val isLoading: Boolean = false,
    val hasMore: Boolean = false,
    val error: Boolean = false,
    val startNewConversation: OneShot<String> = OneShot.empty(),
)
