package com.vallelix.module.data.model.api.response

/** A conversation as the current user sees it: the other members, its last message and their settings. */
data class ConversationResponse(
    val eid: String = "",
    /** The group conversation's name; null for a one-on-one conversation. */
    val title: String? = null,
    val participants: List<Participant> = emptyList(),
    val lastMessage: ChatMessageResponse? = null,
    val muted: Boolean = false,
) {
    /** A member other than the current user. */
    data class Participant(
        val eid: String = "",
        val fullName: String? = null,
        val avatarUrl: String? = null,
        val isDndEnabled: Boolean = false,
        val isDeleted: Boolean = false,
    )
}

/** One message of a conversation; [type] is "private" or "announcement". */
data class ChatMessageResponse(
    val eid: String = "",
    val type: String = "private",
    val body: String? = null,
    val authorEid: String? = null,
    val authorName: String? = null,
    val createdAt: String? = null,
    val attachments: List<ChatAttachment> = emptyList(),
) {
    /**
     * An attachment of a chat message. Every field has a default, so a missing size reads as 0 and
     * a missing mime as null. type is an open string, not an enum.
     */
    data class ChatAttachment(val eid: String = "", val url: String = "", val name: String = "", val size: Long = 0, val type: String = "", val mime: String? = null)
}
