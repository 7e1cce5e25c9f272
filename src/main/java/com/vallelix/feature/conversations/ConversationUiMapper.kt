/*
 * Maps server conversations to list and thread rows, and builds the row for a one-on-one chat that
 * exists only locally until its first message.
 */
package com.vallelix.feature.conversations

import com.vallelix.feature.conversations.list.ConversationUiModel
import com.vallelix.module.data.model.api.response.ConversationResponse
import com.vallelix.usecase.StringProvider
import nl.vallelix.spar.R

/** A server conversation as the list and the thread show it: one other member makes it one-on-one. */
fun ConversationResponse.toUiModel(strings: StringProvider): ConversationUiModel {
    // The other member is set only when there is exactly one participant and no title. For
    // example, participants [A] with a null title is a one-on-one with A. Two participants, or any
    // title, make a group, so all the other-user fields below stay null.
    val other = participants.singleOrNull()?.takeIf { title == null }
    // Null when there is no last message; a null or empty body shows the attachment text instead.
    val lastText = lastMessage?.let { message ->
        message.body?.takeIf { it.isNotEmpty() } ?: strings.getStringById(R.string.CONVERSATION_MESSAGE_ATTACHMENT)
    }
    // A missing title falls back to the participants' names joined by ", ", skipping null names.
    // The avatar always comes from the first participant, even in a group.
    return ConversationUiModel(
        eid = eid,
        isNewLocalConversation = false,
        otherUserEid = other?.eid,
        isDndEnabled = other?.isDndEnabled,
        otherUserDisplayName = other?.fullName,
        isOtherUserDeleted = other?.isDeleted == true,
        isOneOnOne = other != null,
        avatarUrl = participants.firstOrNull()?.avatarUrl,
        statusColor = if (other?.isDndEnabled == true) R.color.status_dnd else null,
        title = title ?: participants.mapNotNull { it.fullName }.joinToString(", "),
        statusText = if (other?.isDndEnabled == true) strings.getStringById(R.string.CONVERSATION_STATUS_DND) else null,
        lastMessage = lastText,
        isMuted = muted,
    )
}

/** A one-on-one conversation with [userEid] that the server doesn't hold yet; its first message creates it. */
fun newLocalConversation(userEid: String, name: String?) = ConversationUiModel(
    eid = userEid, isNewLocalConversation = true, otherUserEid = userEid, isDndEnabled = false, otherUserDisplayName = name,
    isOtherUserDeleted = false, isOneOnOne = true, avatarUrl = null, statusColor = null, title = name, statusText = null,
)
