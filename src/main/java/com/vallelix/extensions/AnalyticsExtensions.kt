package com.vallelix.extensions

import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.ui.models.Message
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event

/**
 * The parameter name used by every event in this file. Changing it changes what every report below
 * records.
 */
private const val CONTENT_TYPE = "Content type"

/** Reports [action] (e.g. "Translate content") on a kind of content (e.g. "Update", "News"). */
fun AnalyticsWrapper.sendEventWithContentType(action: String, contentType: String) {
    // The action becomes the event name, and the content type is its only parameter.
    logEvent(Event.SimpleEvent(action, mapOf(CONTENT_TYPE to contentType)), false)
}

/** The user opened the reactions popup of a [contentType] item. */
fun AnalyticsWrapper.sendAnalyticsForSeeReactions(contentType: String) =
    sendEventWithContentType("See reactions", contentType)

/** The user opened the list of who reacted to an update. */
fun AnalyticsWrapper.sendAnalyticsForCheckReactorsUpdate() = sendEventWithContentType("Check reactors", "Update")

/**
 * Same event name as the update variant; only the content type tells them apart in reports.
 */
fun AnalyticsWrapper.sendAnalyticsForCheckReactorsNews() = sendEventWithContentType("Check reactors", "News")

/**
 * Event, as distinct from update, news and poll reactors.
 */
fun AnalyticsWrapper.sendAnalyticsForCheckReactorsEvent() = sendEventWithContentType("Check reactors", "Event")

/**
 * Poll, as distinct from update, news and event reactors.
 */
fun AnalyticsWrapper.sendAnalyticsForCheckReactorsPoll() = sendEventWithContentType("Check reactors", "Poll")

/** Records whether the user chose to shrink over-size images for a message of [type]. */
fun AnalyticsWrapper.sendImageResizingEvent(type: MessageModel.Type, isShrinkEnable: Boolean) =
    logEvent(Event.SimpleEvent("Image resizing", mapOf(CONTENT_TYPE to type.type, "Shrink" to isShrinkEnable)), false)

/** The user gave ([isChecked]) or took back a reaction of [type] on [message], a [contentType] item. */
fun AnalyticsWrapper.sendAnalyticsForReaction(message: Message, isChecked: Boolean, type: ReactableModel.ReactionType, contentType: String) =
    logEvent(
        Event.SimpleEvent(if (isChecked) "React" else "Remove reaction", mapOf(CONTENT_TYPE to contentType, "Reaction" to type.name, "Eid" to message.eid)),
        false
    )

/** The user opened an image of a message of [type]. */
fun AnalyticsWrapper.sendOpenImageEvent(type: MessageModel.Type) = sendEventWithContentType("Open image", type.type)

/** The user swiped to another image of a gallery in a message of [type]. */
fun AnalyticsWrapper.sendSwipeImageEvent(type: MessageModel.Type) = sendEventWithContentType("Swipe image", type.type)
