package com.vallelix.module.data.model.api.response

import java.time.ZonedDateTime

/**
 * A message (update, event, news item...) as the API sends it. Only the parts the app reads so far
 * are declared; Gson skips the other JSON keys.
 */
class MessageResponse {

    /**
     * Gson sets these vals by reflection after the no-argument constructor has run, so each
     * initializer is only the value for an absent key.
     */
    val eid: String = ""
    val type: String? = null
    val body: String? = null
    val author: Author? = null
    /** When it was posted, epoch millis. */
    val createdAt: Long = 0
    val recipientEid: String? = null
    val recipientName: String? = null
    val recipientType: String? = null
    val attachments: List<UploadResponse> = emptyList()
    val numComments: Int = 0
    val numReplies: Int = 0
    val numReactions: Int = 0
    /**
     * One entry per reaction type with its total. It stays null when the key is absent, whereas
     * attachments and options default to empty lists.
     */
    val reactionStats: List<ReactionStat>? = null
    val endUserMetadata: EndUserMetadata? = null
    /** The options the signed-in user has on it (OptionType names). */
    val options: List<String> = emptyList()
    val isEdited: Boolean = false
    val isLocked: Boolean = false
    val isDeleted: Boolean = false
    val isParentCommentDeleted: Boolean = false
    val pinnedBy: String? = null
    /** The update a comment is on, and the comment a reply is on. */
    val parentEid: String? = null
    val parentCommentEid: String? = null

    // poll: its question is [body]; the answers with their votes, and when voting ends (epoch millis; null: no end)
    val answers: List<PollAnswer> = emptyList()
    val numVotes: Int = 0
    val hasVoted: Boolean = false
    val isEnded: Boolean = false
    val endsAt: Long? = null

    /**
     * isVoted marks the answer the signed-in user chose; numVotes here counts this answer alone.
     */
    data class PollAnswer(val eid: String, val text: String, val numVotes: Int, val isVoted: Boolean)

    data class Author(val eid: String, val fullName: String?, val avatarUrl: String?, val isAnonymized: Boolean = false)

    data class ReactionStat(val total: Int, val type: String)

    data class EndUserMetadata(val hasReacted: Boolean, val reactionType: String?, val permissions: List<String>? = null) {
        /**
         * Also false when permissions is null, so metadata without the list grants nothing.
         */
        fun hasPermission(permission: String): Boolean = permissions?.contains(permission) == true
    }

    /** A link or GIF shown with a message. */
    data class Embed(val metadata: Metadata) {
        data class Metadata(val giphyId: String?)
    }

    /**
     * When something takes place, for example an event's start and end. Read and written by
     * TimeWindowTypeAdapter, which guarantees end is not before start.
     */
    data class TimeWindow(
        val start: ZonedDateTime,
        val end: ZonedDateTime
    )

    /** The file a chat message carries, if any. */
    val file: File? = null

    data class File(val fileUrl: String, val filename: String, val type: FileType) {
        enum class FileType { IMAGE, VIDEO, FILE }
    }

    // news: title, cover, publication status, who must acknowledge it
    val title: String? = null
    val headerImage: String? = null
    /**
     * Null when the key is absent; NewsModel.from reads that as PUBLISHED.
     */
    val status: Status? = null
    /** When it is (or was) published, epoch millis. */
    val publishAt: Long? = null
    val isRead: Boolean = false
    val isAcknowledgeable: Boolean = false
    val isAcknowledgedByUser: Boolean = false
    val numReaders: Int = 0
    val numAcknowledged: Int = 0
    /**
     * When these keys are absent, commenting and reacting stay allowed.
     */
    val isCommentable: Boolean = true
    val isReactable: Boolean = true

    /**
     * The names match HasStatusModel.Status one for one. NewsModel.from converts with valueOf by
     * name, so a constant added here alone would make that conversion throw.
     */
    enum class Status { PUBLISHED, SCHEDULED, DRAFT, DUPLICATED }

    /** An invitee's answer to an event. */
    enum class RsvpStatus { YES, NO, MAYBE, UNSPECIFIED }
}
