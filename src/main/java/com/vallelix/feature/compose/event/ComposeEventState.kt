/*
 * Holds the event composer's screen state: one immutable ComposeEventState that the view model
 * replaces with copies, with the ComposeEventModel draft inside it and small values for the cover
 * image. The OneShot fields carry single events such as errors, picker and menu requests and
 * navigation. The plain fields, such as status, editing and the draft, last across updates.
 */
package com.vallelix.feature.compose.event

import android.content.Context
import com.vallelix.controller.adapter.delegates.renderers.events.EventDateTimeRenderer.EventDateTimeType
import com.vallelix.feature.header.Events
import com.vallelix.viewmodel.rx.OneShot
import java.time.LocalDateTime

/** What the event composer shows. */
data class ComposeEventState(
    val status: Status? = null,
    val isUploadHeaderImageInProgress: Boolean = false,
    val isEditing: Boolean = false,
    val isRecipientGroupsLoaded: Boolean = false,
    val eventModel: ComposeEventModel? = null,
    val coverImage: CoverImage? = null,
    val error: OneShot<Throwable> = OneShot.empty(),
    val headerBackgroundEid: OneShot<String> = OneShot.empty(),
    val dateTimePickerIntent: OneShot<EventDateTimeType> = OneShot.empty(),
    val selectRecipient: OneShot<String> = OneShot.empty(),
    val cropAbleImage: OneShot<CoverImage> = OneShot.empty(),
    val showCoverImageMenu: OneShot<CoverMenuRequest> = OneShot.empty(),
    val events: OneShot<Events> = OneShot.empty(),
) {
    enum class ComposerEventType { PRIVATE_EVENT, PUBLIC_EVENT, EDIT_EVENT }

    /**
     * Send button state. The view model sets SENDING when a send starts and SENDING_SUCCEED when
     * the server call returns, and puts a failed send back to CAN_CREATE.
     */
    enum class Status { CAN_CREATE, CAN_NOT_CREATE, SENDING, SENDING_SUCCEED }
}

/** The event being written; [recipientName] is the group's name or the invitees' names. */
data class ComposeEventModel(
    val title: String? = null,
    val location: String? = null,
    val body: String? = null,
    val startDate: LocalDateTime? = null,
    val endDate: LocalDateTime? = null,
    val isAllDay: Boolean = false,
    val headerBackgroundUrl: String? = null,
    val headerBackgroundEid: String? = null,
    val recipientEid: String? = null,
    val recipientType: String? = null,
    val userEids: List<String>? = null,
    val recipientName: String? = null,
) {
    /**
     * Returns recipientName as stored; the context is not read.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getRecipientName(context: Context): String? = recipientName
}

/** A picked cover image, before or after cropping. */
data class CoverImage(val uri: String?)

/**
 * Asks the screen to show the cover menu, with a delete entry only when a cover is already set.
 */
data class CoverMenuRequest(val isDeleteEnabled: Boolean)
