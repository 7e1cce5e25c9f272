package com.vallelix.ui.models

import com.vallelix.module.data.model.domain.HasEventModel.EventResponse
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.OptionType
import com.vallelix.util.FeatureToggle

/** An event as its tile and the detail screen show it. */
data class EventTileUiModel(
    override val eid: String,
    val title: String,
    val authorName: String,
    val pronoun: String?,
    val recipientsBadge: String?,
    val headerImageUrl: String?,
    override val body: BodyUiModel,
    val interactions: InteractionsUiModel,
    val eventDate: EventDate,
    val location: EventLocation,
    val status: Status,
    /** How many invitees gave each answer. */
    val respondersCount: Map<EventResponse, Int>,
    val isFutureEvent: Boolean,
    /** The first few who attend, for the avatar row. */
    val audience: List<EventAudienceAvatar>,
    val reminder: FeatureToggle<Reminder>,
    override val hasOptions: Boolean,
    override val options: Collection<OptionType>,
    override val translation: Translation?,
    override val isLocked: Boolean,
    override val restrictionState: RestrictionState = RestrictionState(),
    /** The note above the tile (none: hidden). */
    val bubbleText: String? = null,
    override val type: MessageModel.Type = MessageModel.Type.EVENT,
) : HasOptions, HasEmbeddedOptions, Translatable, Reactable, Commentable, HasBody, HasRestriction {
    /**
     * Reactions are kept only in interactions, so the footer and Reactable always read the same
     * value.
     */
    override val reactions: ReactionsUiModel get() = interactions.reactions

    /**
     * Cancelled and Past carry nothing; only an Active event holds the user's answer.
     */
    sealed class Status {
        object Cancelled : Status()
        object Past : Status()
        /** Still to come; [eventResponse] is the user's answer (null when not invited). */
        data class Active(val eventResponse: EventResponse?) : Status()
    }
}

/** When an event takes place: one day ([month], [day]) or a range, and the [time] line. */
sealed class EventDate {
    /**
     * Both shapes carry the time line, so it can be read without checking which one it is.
     */
    abstract val time: String

    data class Simple(val month: CharSequence, val day: CharSequence, override val time: String) : EventDate()
    /**
     * start and end are the readable ends of the range, not timestamps.
     */
    data class Multi(val start: CharSequence, val end: CharSequence, override val time: String) : EventDate()
}

/**
 * isEdited flags the location as changed; location is the display text.
 */
data class EventLocation(val location: String, val isEdited: Boolean)

/** The user's reminder of an event. */
data class Reminder(val canSetReminder: Boolean, val isReminderActive: Boolean)

/** An attendee's avatar in the event's audience row. */
data class EventAudienceAvatar(val eid: String, val name: String, val avatarUrl: String?)
