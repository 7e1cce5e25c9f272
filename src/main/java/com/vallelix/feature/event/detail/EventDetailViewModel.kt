/*
 * Loads one event as two halves, the event from EventService and its message from
 * MessageDetailRepository, and turns them into the tile model that EventState carries to the
 * screen. The last loaded pair, the avatar count and the current translation are kept here, so
 * each time the tile is shown it is rebuilt from those three, whether after a fetch or only after
 * the translation changes. Every answer or option calls the server and then reloads, except
 * delete, which closes the screen. Failures clear loading and raise the error event. loadEvent has
 * to succeed before translate or removeTranslation can show anything.
 */
package com.vallelix.feature.event.detail

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.webservice.EventService
import com.vallelix.module.data.model.api.request.MessageSettingsRequest
import com.vallelix.module.data.model.api.request.ReportRequest
import com.vallelix.module.data.model.api.response.EventResponse
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.MessageResponse.RsvpStatus
import com.vallelix.module.data.model.domain.HasEventModel.EventResponse as Rsvp
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.storage.repository.MessageDetailRepository
import com.vallelix.ui.models.BodyUiModel
import com.vallelix.ui.models.EventAudienceAvatar
import com.vallelix.ui.models.EventDate
import com.vallelix.ui.models.EventLocation
import com.vallelix.ui.models.EventTileUiModel
import com.vallelix.ui.models.InteractionsUiModel
import com.vallelix.ui.models.MessageUiMapper
import com.vallelix.ui.models.Reminder
import com.vallelix.ui.models.Translation
import com.vallelix.ui.navigation.CloseScreen
import com.vallelix.ui.navigation.NavigateTo
import com.vallelix.ui.navigation.NavigateToImagesScreen
import com.vallelix.ui.navigation.NavigateToRecipients
import com.vallelix.ui.navigation.NavigateToUrl
import com.vallelix.ui.navigation.NavigateToUser
import com.vallelix.util.FeatureToggle
import com.vallelix.viewmodel.delegates.messageactions.MessageOptionActions
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.update.UpdateDetailViewModel.Companion.USER_LINK
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.launch

/** The event screen: loads an event (the event and its message side) and carries out its answers and options. */
class EventDetailViewModel @Inject constructor(
    private val eventService: EventService,
    private val repository: MessageDetailRepository,
) : ViewModel(), MessageOptionActions.Settings {

    /**
     * Starts as EventState() and every update writes a non-null copy, so the !! in update cannot
     * fail.
     */
    private val state = MutableLiveData(EventState())
    /**
     * Null until the first load succeeds; while it is null, translate and removeTranslation only
     * change the kept translation.
     */
    private var loaded: Pair<EventResponse, MessageResponse>? = null
    /**
     * Set by loadEvent and reused by every later show, including the reloads that follow an answer
     * or a settings change.
     */
    private var avatars = 0
    /**
     * Applied at every show until removeTranslation, or a loadEvent with isTranslating false,
     * clears it.
     */
    private var translation: Translation? = null

    fun observeUiState(owner: LifecycleOwner, observer: Observer<EventState>) = state.observe(owner, observer)

    private fun update(change: EventState.() -> EventState) {
        state.value = state.value!!.change()
    }

    /**
     * The rest of a failed block does not run, so a failed rsvp or cancel call also skips its
     * reload.
     */
    private fun launch(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (e: Exception) {
            update { copy(isLoading = false, error = OneShot(e)) }
        }
    }

    private fun navigate(to: NavigateTo) = update { copy(navigateTo = OneShot(to)) }

    /**
     * Runs the two fetches one after the other, and both must succeed before anything is shown.
     */
    private suspend fun reload(networkEid: String, eventEid: String) {
        val event = eventService.getEvent(networkEid, eventEid)
        show(event, repository.getMessage(networkEid, eventEid))
    }

    private fun show(event: EventResponse, message: MessageResponse) {
        loaded = event to message
        update { copy(isLoading = false, event = toUiModel(event, message, translation, avatars)) }
    }

    /** Loads the event with up to [numberOfAvatars] attendees' avatars; a translation stays on unless [isTranslating] is false. */
    fun loadEvent(networkEid: String, eventEid: String, numberOfAvatars: Int, isTranslating: Boolean) {
        avatars = numberOfAvatars
        // Cleared before the fetch so the reloaded tile shows the original text.
        if (!isTranslating) translation = null
        update { copy(isLoading = true) }
        // isLoading is cleared by show, or by launch's error handler if a fetch fails.
        launch { reload(networkEid, eventEid) }
    }

    fun translate(networkEid: String, messageEid: String) = launch {
        val answer = repository.translate(networkEid, messageEid)
        translation = Translation(answer.body, answer.title, answer.isHtml)
        // When no event is loaded yet, the translation is kept and applied at the first show.
        loaded?.let { show(it.first, it.second) }
    }

    fun removeTranslation(messageEid: String) {
        translation = null
        loaded?.let { show(it.first, it.second) }
    }

    fun openRecipients(networkEid: String, eventEid: String) = navigate(NavigateToRecipients(eventEid))

    /** A link to a user of the app opens their profile; other links open in the browser. */
    fun handleUrlClick(url: String) {
        // When the pattern matches, its first group is taken as the user's eid.
        val user = USER_LINK.find(url)?.groupValues?.get(1)
        navigate(if (user != null) NavigateToUser(user) else NavigateToUrl(url))
    }

    fun onLinkClicked(networkEid: String, url: String) = handleUrlClick(url)

    /**
     * Opens the images screen at index 0 with a single image, named by the URL's last path
     * segment, so "…/media/photo.jpg" becomes "photo.jpg".
     */
    fun onImageClicked(networkEid: String, eventEid: String, imageUrl: String) =
        navigate(NavigateToImagesScreen(0, listOf(imageUrl), listOf(imageUrl.substringAfterLast('/'))))

    fun changeEventStatus(networkEid: String, event: EventTileUiModel, response: Rsvp) = launch {
        // The status name is sent as the "rsvp" value, so ATTEND sends "YES" and DECLINE sends
        // "NO".
        val status = when (response) {
            Rsvp.ATTEND -> RsvpStatus.YES
            Rsvp.MAYBE -> RsvpStatus.MAYBE
            Rsvp.DECLINE -> RsvpStatus.NO
            Rsvp.UNSPECIFIED -> RsvpStatus.UNSPECIFIED
        }
        eventService.rsvp(networkEid, event.eid, mapOf("rsvp" to status.name))
        reload(networkEid, event.eid)
    }

    fun cancelEvent(networkEid: String, eventEid: String) = launch {
        eventService.cancelEvent(networkEid, eventEid)
        reload(networkEid, eventEid)
    }

    fun reinstateEvent(networkEid: String, eventEid: String) = launch {
        eventService.reinstateEvent(networkEid, eventEid)
        reload(networkEid, eventEid)
    }

    fun changeReaction(networkEid: String, eventEid: String, isChecked: Boolean, type: ReactableModel.ReactionType) = launch {
        // The reaction type is passed only when checked; unchecking passes null.
        repository.react(networkEid, eventEid, type.takeIf { isChecked })
        reload(networkEid, eventEid)
    }

    fun delete(networkEid: String, messageEid: String, type: MessageModel.Type) = launch {
        eventService.deleteEvent(networkEid, messageEid)
        // No reload here: the event is gone and the screen closes.
        navigate(CloseScreen)
    }

    override fun changeSettings(networkEid: String, messageEid: String, settings: MessageSettingsRequest, snackbar: Int?) = launch {
        repository.changeSettings(networkEid, messageEid, settings)
        // The message eid doubles as the event eid for the reload.
        reload(networkEid, messageEid)
        // The snackbar shows only after the settings call and the reload have both succeeded.
        snackbar?.let { update { copy(showSnackbar = OneShot(it)) } }
    }

    override fun report(networkEid: String, request: ReportRequest, snackbar: Int) = launch {
        repository.report(networkEid, request)
        update { copy(showSnackbar = OneShot(snackbar)) }
    }


    companion object {
        /** An event as its tile shows it, translated by [translation], with up to [avatars] attendees' avatars. */
        fun toUiModel(event: EventResponse, message: MessageResponse, translation: Translation?, avatars: Int): EventTileUiModel {
            val update = MessageUiMapper.toUpdate(message, translation)
            // startDate must be an ISO local date-time such as yyyy-MM-ddTHH:mm. Any other form
            // throws here, and inside launch the load then ends in the error event.
            val start = LocalDateTime.parse(event.startDate)
            val end = event.endDate?.let(LocalDateTime::parse)
            // An event counts as past once its end has passed, or its start when it has no end, so
            // an event with no end that started an hour ago is already Past.
            val isPast = (end ?: start).isBefore(LocalDateTime.now())
            // Each answer's count is looked up in rsvpCounts under its status name (ATTEND under
            // "YES"), and a missing key counts as 0.
            val counts = mapOf(
                Rsvp.ATTEND to RsvpStatus.YES, Rsvp.MAYBE to RsvpStatus.MAYBE,
                Rsvp.DECLINE to RsvpStatus.NO, Rsvp.UNSPECIFIED to RsvpStatus.UNSPECIFIED
            ).mapValues { event.rsvpCounts[it.value.name] ?: 0 }
            return EventTileUiModel(
                eid = event.eid,
                title = translation?.title ?: event.title,
                authorName = update.authorName,
                pronoun = null,
                recipientsBadge = event.recipientName,
                headerImageUrl = event.headerBackgroundUrl,
                body = BodyUiModel(event.body.orEmpty(), isHtml = event.body.orEmpty().trimStart().startsWith("<")),
                interactions = InteractionsUiModel(update.reactions, message.numComments, isReactable = !message.isLocked, isCommentable = !message.isLocked),
                eventDate = eventDate(start, end, event.isAllDay),
                location = EventLocation(event.location.orEmpty(), event.isLocationEdited),
                status = when {
                    // Cancelled wins over Past. An active event carries the user's answer from
                    // RSVP, which is null for a value not in that map.
                    event.isCancelled -> EventTileUiModel.Status.Cancelled
                    isPast -> EventTileUiModel.Status.Past
                    else -> EventTileUiModel.Status.Active(RSVP[event.rsvp])
                },
                respondersCount = counts,
                isFutureEvent = !isPast,
                audience = event.attendees.take(avatars).map { EventAudienceAvatar(it.eid, it.fullName.orEmpty(), it.avatarUrl) },
                reminder = event.reminder?.let { FeatureToggle.Enabled(Reminder(it.canSetReminder, it.isReminderActive)) }
                    ?: FeatureToggle.Disabled,
                hasOptions = update.hasOptions,
                options = update.options,
                translation = translation,
                isLocked = message.isLocked,
            )
        }

        /** One day ("JUN", "20") or a range ("JUN 20", "JUN 22"), with the hours (none for all-day events). */
        private fun eventDate(start: LocalDateTime, end: LocalDateTime?, isAllDay: Boolean): EventDate {
            // Gives "18:30 - 21:00" with an end time and just "18:30" without one.
            val time = if (isAllDay) "" else listOfNotNull(start, end).joinToString(" - ") { it.format(TIME) }
            // Only the calendar date is compared, so 09:00 to 17:00 on one day is Simple, while
            // 22:00 to 01:00 the next day is Multi.
            return if (end == null || end.toLocalDate() == start.toLocalDate()) {
                EventDate.Simple(start.format(MONTH), start.dayOfMonth.toString(), time)
            } else {
                EventDate.Multi(start.format(DAY), end.format(DAY), time)
            }
        }

        /**
         * ofPattern without a locale uses the device's default locale, so month abbreviations
         * follow the device language.
         */
        private val MONTH = DateTimeFormatter.ofPattern("MMM")
        private val DAY = DateTimeFormatter.ofPattern("MMM d")
        private val TIME = DateTimeFormatter.ofPattern("HH:mm")
        /**
         * The reverse of the status mapping in changeEventStatus, keyed by the status name the
         * server reports for the user's own answer.
         */
        private val RSVP = mapOf("YES" to Rsvp.ATTEND, "MAYBE" to Rsvp.MAYBE, "NO" to Rsvp.DECLINE, "UNSPECIFIED" to Rsvp.UNSPECIFIED)
    }
}
