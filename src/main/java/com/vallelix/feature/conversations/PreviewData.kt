package com.vallelix.feature.conversations

import com.vallelix.feature.conversations.list.ConversationUiModel
import com.vallelix.module.data.model.api.response.ConversationResponse

/** Sample conversations for the previews. */
fun createConversations(): List<ConversationUiModel> = listOf(
    ConversationUiModel(
        eid = "Conversation:1", isNewLocalConversation = false, otherUserEid = "User:2", isDndEnabled = true,
        otherUserDisplayName = "Bram Jansen", isOtherUserDeleted = false, isOneOnOne = true, avatarUrl = null,
        statusColor = null, title = "Bram Jansen", statusText = null
    )
)

/** The sample conversation's other member. */
fun createConversation(): List<ConversationResponse.Participant> =
    listOf(ConversationResponse.Participant(eid = "User:2", fullName = "Bram Jansen", isDndEnabled = true))
