package com.vallelix.module.data.model.api.response

import java.time.ZonedDateTime

/**
 * A message (update, event, news item...) as the API sends it. Only the parts the app reads so far
 * are declared; Gson skips the other JSON keys.
 */
class MessageResponse {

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

    /** An invitee's answer to an event. */
    enum class RsvpStatus { YES, NO, MAYBE, UNSPECIFIED }
}
