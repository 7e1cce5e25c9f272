/*
 * Holds one TimelineState for the network, a group or a user timeline. loadData fetches the first
 * page and, for the network, the pinned messages. loadMore appends older pages, using the smallest
 * createdAt seen as its cursor. Tile actions call a service or the repository and then read the
 * message again through refresh, which swaps its tile in place. Action failures go through the
 * private launch helper into a one-time error, while loadData maps HTTP 403 and 410 to a
 * TimelineRestriction. Navigation, snackbars and pin notices reach the screen as OneShot events.
 */
package com.vallelix.viewmodel.timeline

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.webservice.EventService
import com.vallelix.api.webservice.NewsService
import com.vallelix.api.webservice.PostableTypesService
import com.vallelix.api.webservice.TimelineService
import com.vallelix.feature.event.detail.EventDetailViewModel
import com.vallelix.feature.news.detail.NewsDetailViewModel
import com.vallelix.module.data.model.api.request.MessageSettingsRequest
import com.vallelix.module.data.model.api.request.ReportRequest
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.MessageResponse.RsvpStatus
import com.vallelix.module.data.model.api.response.PageResponse
import com.vallelix.module.data.model.domain.HasEventModel.EventResponse
import com.vallelix.module.data.model.domain.MessageModel.Type
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.storage.repository.MessageDetailRepository
import com.vallelix.storage.repository.poll.PollRepository
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.EventTileUiModel
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.MessageUiMapper
import com.vallelix.ui.models.PollTileUiModel
import com.vallelix.ui.models.toPollTileUiModel
import com.vallelix.ui.navigation.NavigateTo
import com.vallelix.ui.navigation.NavigateToCompose
import com.vallelix.ui.navigation.NavigateToEdit
import com.vallelix.ui.navigation.NavigateToFilePreview
import com.vallelix.ui.navigation.NavigateToRecipients
import com.vallelix.ui.navigation.NavigateToUrl
import com.vallelix.ui.navigation.NavigateToUser
import com.vallelix.ui.pinning.PinnedItemsUiModel
import com.vallelix.ui.pinning.PinnedUpdateUiModel
import com.vallelix.ui.view.FabAction
import com.vallelix.ui.view.FabState
import com.vallelix.usecase.StringProvider
import com.vallelix.viewmodel.ViewModelUiState
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.update.UpdateDetailViewModel
import java.text.DateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.launch
import nl.vallelix.spar.R
import retrofit2.HttpException

/**
 * The timeline of the network, a group (groupEid) or a user (userEid): its pages of tiles (newest first, paged by
 * date), the pinned messages (network), what the user may post there, and the tiles' actions, carried out through
 * the same repositories and services as the detail screens.
 */
class TimelineViewModel @Inject constructor(
    private val timelineService: TimelineService,
    private val postableTypesService: PostableTypesService,
    private val repository: MessageDetailRepository,
    private val pollRepository: PollRepository,
    private val eventService: EventService,
    private val newsService: NewsService,
    private val stringProvider: StringProvider,
) : ViewModel(), ViewModelUiState<TimelineState> {

    private val state = MutableLiveData(TimelineState())
    /**
     * The network, group and user of the last loadData; null before any load.
     */
    private var loadedFor: List<String?>? = null

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<TimelineState>) = state.observe(owner, observer)

    /**
     * The state is never null because it starts with a default. Each change is applied to the
     * latest value.
     */
    private fun update(change: TimelineState.() -> TimelineState) {
        state.value = state.value!!.change()
    }

    /**
     * Any exception thrown by block ends as isLoading false plus a one-time error, so callers need
     * no error handling of their own.
     */
    private fun launch(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (e: Exception) {
            update { copy(isLoading = false, error = OneShot(e)) }
        }
    }

    private fun navigate(to: NavigateTo) = update { copy(navigateTo = OneShot(to)) }

    /** Loads the timeline unless this one is loaded already (the screen's view came back). */
    fun initTimeline(networkEid: String, groupEid: String?, userEid: String?) {
        // The lists compare element by element. Calling again with the same network and null group
        // and user skips the reload.
        if (loadedFor != listOf(networkEid, groupEid, userEid)) loadData(networkEid, groupEid, userEid)
    }

    /** The floating button offers each type the server lets the user post here. */
    fun loadComposeOptions(networkEid: String, groupEid: String?, userEid: String?) = launch {
        // Types with no entry in FAB_ACTIONS are dropped. For example, ["update", "survey"] gives
        // only the update button.
        val actions = postableTypesService.getPostableTypes(networkEid, groupEid, userEid).mapNotNull { FAB_ACTIONS[it] }
        update { copy(fabState = OneShot(FabState.of(actions))) }
    }

    /**
     * A group takes precedence over a user, and with neither the network timeline is read. A null
     * before asks for the newest page.
     */
    private suspend fun page(networkEid: String, groupEid: String?, userEid: String?, before: Long?): PageResponse<MessageResponse> = when {
        groupEid != null -> timelineService.getGroupTimeline(networkEid, groupEid, before, PAGE_SIZE)
        userEid != null -> timelineService.getUserTimeline(networkEid, userEid, before, PAGE_SIZE)
        else -> timelineService.getTimeline(networkEid, before, PAGE_SIZE)
    }

    /** The first page again (and the network's pinned messages). */
    fun loadData(networkEid: String, groupEid: String?, userEid: String?) {
        // Set before the request, so initTimeline starts no second load even when this one fails.
        loadedFor = listOf(networkEid, groupEid, userEid)
        update { copy(isLoading = true, isError = false) }
        viewModelScope.launch {
            try {
                val page = page(networkEid, groupEid, userEid, null)
                // The cursor is cleared only once the first page has arrived; tile below fills it
                // again. If the request fails, the old cursor stays.
                oldest.clear()
                // Pinned messages are read only for the network timeline; groups and users get
                // none.
                val pinned = if (groupEid == null && userEid == null) timelineService.getPinned(networkEid) else emptyList()
                val tiles = page.items.mapNotNull { tile(networkEid, it) }
                update {
                    copy(
                        isLoading = false, items = tiles, hasMore = page.hasMore, timelineRestriction = TimelineRestriction.Unrestricted,
                        pinnedItemsUiModel = pinned.takeIf { it.isNotEmpty() }?.let { p -> PinnedItemsUiModel(p.map { pinnedItem(it, p.size > 1) }) },
                    )
                }
            } catch (e: Exception) {
                // 403 becomes BlockedForExternalUser and 410 AnonymizedProfile. Any other failure,
                // HTTP or not, keeps Unrestricted with isError set.
                val restriction = when ((e as? HttpException)?.code()) {
                    403 -> TimelineRestriction.BlockedForExternalUser
                    410 -> TimelineRestriction.AnonymizedProfile
                    else -> TimelineRestriction.Unrestricted
                }
                update { copy(isLoading = false, isError = true, items = emptyList(), pinnedItemsUiModel = null, timelineRestriction = restriction) }
            }
        }
    }

    /** The next page: the messages posted before [olderThan] (and before the oldest one loaded). */
    fun loadMore(networkEid: String, groupEid: String?, userEid: String?, olderThan: Long?) {
        val current = state.value!!
        // Only one page request at a time, and none after the server reported the end.
        if (current.isLoading || !current.hasMore) return
        // The smallest createdAt recorded so far, including messages whose type produced no tile.
        val oldest = oldest.values.minOrNull()
        // The older of the two limits is used. With olderThan 500 and a cursor of 400 the request
        // uses 400; when both are null it asks for the newest page.
        val before = listOfNotNull(olderThan, oldest).minOrNull()
        update { copy(isLoading = true) }
        launch {
            val page = page(networkEid, groupEid, userEid, before)
            val tiles = page.items.mapNotNull { tile(networkEid, it) }
            // Tiles whose eid is already shown are dropped, so overlapping pages add no
            // duplicates.
            update { copy(isLoading = false, hasMore = page.hasMore, items = items + tiles.filter { t -> items.none { it.eid == t.eid } }) }
        }
    }

    /** When each loaded message was posted (the paging cursor). */
    private val oldest = mutableMapOf<String, Long>()

    /** [message] as its tile shows it; null for a kind the timeline doesn't show. */
    private suspend fun tile(networkEid: String, message: MessageResponse): Message? {
        // Every message's time is recorded before its type is checked. The map is keyed by eid, so
        // rereading a message leaves one entry.
        oldest[message.eid] = message.createdAt
        // Types other than these four return null and are skipped by mapNotNull.
        return when (Type.fromLegacy(message.type)) {
            Type.UPDATE -> MessageUiMapper.toUpdate(message, null)
            Type.POLL -> pollTile(message)
            Type.NEWS -> NewsDetailViewModel.toUiModel(message, null, stringProvider)
            // Each event tile costs one extra eventService call for the event details.
            Type.EVENT -> EventDetailViewModel.toUiModel(eventService.getEvent(networkEid, message.eid), message, null, AVATARS)
            else -> null
        }
    }

    private fun pollTile(poll: MessageResponse): PollTileUiModel {
        // An ended poll takes precedence over its end date, which is formatted in the default
        // locale's medium date style.
        val bubble = when {
            poll.isEnded -> stringProvider.getStringById(R.string.POLL_ENDED)
            poll.endsAt != null -> stringProvider.getStringById(R.string.POLL_ENDS_ON, DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(poll.endsAt)))
            else -> null
        }
        // Votes are summed over all answers for the plural text; answers with 3 and 2 votes give
        // 5.
        val votes = poll.answers.sumOf { it.numVotes }
        return poll.toPollTileUiModel(bubble, stringProvider.getQuantityString(R.plurals.POLL_VOTES, votes, votes))
    }

    private fun pinnedItem(message: MessageResponse, framed: Boolean): PinnedUpdateUiModel {
        // Reuses the update mapping for the author and the attachments.
        val update = MessageUiMapper.toUpdate(message, null)
        // The body text is the title when there is one, else the body, else an empty string.
        return PinnedUpdateUiModel(
            eid = message.eid, authorEid = update.authorEid, authorName = update.authorName, authorAvatar = update.authorAvatar,
            authorState = update.authorState, recipientName = message.recipientName,
            body = PinnedUpdateUiModel.Body(message.title ?: message.body.orEmpty(), false, PINNED_TEXT_LENGTH),
            attachments = update.attachments, createdAt = message.createdAt, isEdited = message.isEdited, isLocked = message.isLocked,
            pinnedBy = message.pinnedBy, borderVisible = framed, type = Type.fromLegacy(message.type),
        )
    }

    /** Shows message [eid] as the server has it now. */
    private suspend fun refresh(networkEid: String, eid: String): Message? {
        // A message of a type with no tile leaves the list unchanged and returns null. A message
        // not in the list is not added.
        val tile = tile(networkEid, repository.getMessage(networkEid, eid)) ?: return null
        update { copy(items = items.map { if (it.eid == eid) tile else it }) }
        return tile
    }

    fun openComposeScreen(messageType: Type, networkEid: String, groupEid: String?, userEid: String?) =
        navigate(NavigateToCompose(messageType, userEid ?: groupEid ?: networkEid, groupEid != null || userEid != null))

    fun openEditMessage(eid: String, type: Type) = navigate(NavigateToEdit(type, eid))

    fun openRecipients(networkEid: String, eid: String) = navigate(NavigateToRecipients(eid))

    /** A link to a user of the app opens their profile; other links open in the browser. */
    fun handleUrlClick(url: String) {
        // The first group of the USER_LINK match is taken as the user; with no match the URL opens
        // in the browser.
        val user = UpdateDetailViewModel.USER_LINK.find(url)?.groupValues?.get(1)
        navigate(if (user != null) NavigateToUser(user) else NavigateToUrl(url))
    }

    /** A file opens in the preview screen (which downloads it). */
    fun downloadFile(networkEid: String, file: AttachmentUiModel.File) {
        // A file without a URL does nothing.
        file.fileUrl?.let { navigate(NavigateToFilePreview(it, file.fileName, file.mimeType, networkEid)) }
    }

    fun changeReaction(networkEid: String, eid: String, isChecked: Boolean, type: ReactableModel.ReactionType) = launch {
        // An unchecked reaction is sent as null.
        repository.react(networkEid, eid, type.takeIf { isChecked })
        refresh(networkEid, eid)
    }

    fun vote(networkEid: String, eid: String, answerEid: String) = launch {
        // The vote call returns the updated poll, so its tile is built directly with no refresh.
        // The same tile is sent as the animation event.
        val poll = pollTile(pollRepository.vote(networkEid, eid, answerEid))
        update { copy(items = items.map { if (it.eid == eid) poll else it }, animateVotedPoll = OneShot(poll)) }
    }

    fun retractVote(networkEid: String, eid: String) = launch {
        val poll = pollTile(pollRepository.retractVote(networkEid, eid))
        update { copy(items = items.map { if (it.eid == eid) poll else it }, animateVotedPoll = OneShot(poll)) }
    }

    fun endPoll(networkEid: String, eid: String) = launch {
        timelineService.endPoll(networkEid, eid)
        refresh(networkEid, eid)
    }

    fun changeEventStatus(networkEid: String, message: EventTileUiModel, response: EventResponse) = launch {
        val status = when (response) {
            EventResponse.ATTEND -> RsvpStatus.YES
            EventResponse.MAYBE -> RsvpStatus.MAYBE
            EventResponse.DECLINE -> RsvpStatus.NO
            EventResponse.UNSPECIFIED -> RsvpStatus.UNSPECIFIED
        }
        // The status is sent by its enum name under the "rsvp" key, for example "YES" for ATTEND.
        eventService.rsvp(networkEid, message.eid, mapOf("rsvp" to status.name))
        refresh(networkEid, message.eid)
    }

    fun cancelEvent(networkEid: String, eid: String) = launch {
        eventService.cancelEvent(networkEid, eid)
        refresh(networkEid, eid)
    }

    fun reinstateEvent(networkEid: String, eid: String) = launch {
        eventService.reinstateEvent(networkEid, eid)
        refresh(networkEid, eid)
    }

    fun delete(networkEid: String, eid: String, type: Type) = launch {
        // Events are deleted through the event service, every other type through the repository.
        if (type == Type.EVENT) eventService.deleteEvent(networkEid, eid) else repository.delete(networkEid, eid)
        // The message leaves both the list and the pins. When no pin remains, the pinned model
        // becomes null.
        update {
            copy(
                items = items.filter { it.eid != eid },
                pinnedItemsUiModel = pinnedItemsUiModel?.let { p -> p.copy(pinnedMessages = p.pinnedMessages.filter { it.eid != eid }) }
                    ?.takeIf { it.pinnedMessages.isNotEmpty() },
            )
        }
    }

    /**
     * The snackbar appears only when a text was given and after both the change and the refresh
     * succeeded.
     */
    private fun changeSettings(networkEid: String, eid: String, settings: MessageSettingsRequest, snackbar: Int? = null) = launch {
        repository.changeSettings(networkEid, eid, settings)
        refresh(networkEid, eid)
        snackbar?.let { update { copy(showSnackbar = OneShot(stringProvider.getStringById(it))) } }
    }

    fun changeSubscribed(networkEid: String, eid: String, subscribed: Boolean) = changeSettings(
        networkEid, eid, MessageSettingsRequest(isSubscribed = subscribed),
        if (subscribed) R.string.NOTIFICATIONS_TURNED_ON else R.string.NOTIFICATIONS_TURNED_OFF,
    )

    fun changeCommentable(networkEid: String, eid: String, commentable: Boolean) =
        changeSettings(networkEid, eid, MessageSettingsRequest(isCommentable = commentable))

    fun changeReactable(networkEid: String, eid: String, reactable: Boolean) =
        changeSettings(networkEid, eid, MessageSettingsRequest(isReactable = reactable))

    fun changeLocked(networkEid: String, eid: String, type: Type, locked: Boolean) =
        changeSettings(networkEid, eid, MessageSettingsRequest(isLocked = locked))

    /** Pins until [until] (no end when null); the pinned items are read again. */
    fun pin(networkEid: String, eid: String, until: LocalDateTime?, type: Type) = pinned(
        networkEid, eid, MessageSettingsRequest(isPinned = true, pinnedUntil = until?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli() ?: 0),
        R.string.MESSAGE_PINNED,
    )

    /**
     * pin sends pinnedUntil as epoch milliseconds in the device's time zone, or 0 when until is
     * null.
     */
    fun unpin(networkEid: String, eid: String) = pinned(networkEid, eid, MessageSettingsRequest(isPinned = false), R.string.MESSAGE_UNPINNED)

    /**
     * The pins are read again after the change, for pin and unpin alike, and the banner is rebuilt
     * from them. It becomes null when none remain.
     */
    private fun pinned(networkEid: String, eid: String, settings: MessageSettingsRequest, text: Int) = launch {
        repository.changeSettings(networkEid, eid, settings)
        val pinned = timelineService.getPinned(networkEid)
        refresh(networkEid, eid)
        update {
            copy(
                pinnedItemsUiModel = pinned.takeIf { it.isNotEmpty() }?.let { p -> PinnedItemsUiModel(p.map { pinnedItem(it, p.size > 1) }) },
                pinMessage = OneShot(stringProvider.getStringById(text)),
            )
        }
    }

    /** The timeline shows no translations (the detail screen does): nothing to take back. */
    fun removeTranslation(eid: String) = Unit

    /**
     * The snackbar text appears only after the repository accepted the report.
     */
    private fun report(networkEid: String, request: ReportRequest, text: Int) = launch {
        repository.report(networkEid, request)
        update { copy(showSnackbar = OneShot(stringProvider.getStringById(text))) }
    }

    /**
     * The four report and block calls differ only in the action string and whether a message eid
     * or a user eid is sent.
     */
    fun reportMessage(networkEid: String, eid: String) = report(networkEid, ReportRequest("report", messageEid = eid), R.string.REPORT_SENT)

    fun reportUser(networkEid: String, userEid: String) = report(networkEid, ReportRequest("report", userEid = userEid), R.string.REPORT_SENT)

    fun blockMessage(networkEid: String, eid: String) = report(networkEid, ReportRequest("block", messageEid = eid), R.string.BLOCK_SENT)

    fun blockUser(networkEid: String, userEid: String) = report(networkEid, ReportRequest("block", userEid = userEid), R.string.BLOCK_SENT)

    /** A news item is copied into a draft. */
    fun duplicate(networkEid: String, eid: String, type: Type) = launch {
        // Only the news service is called, whatever the type. The in-progress notice appears once
        // the request returns.
        newsService.duplicateNews(networkEid, eid)
        update { copy(showDuplicationInProgress = OneShot(Unit)) }
    }

    private companion object {
        /**
         * Each page asks for 10 messages.
         */
        const val PAGE_SIZE = 10
        const val AVATARS = 3
        const val PINNED_TEXT_LENGTH = 120
        /**
         * Keys are the type strings the server returns; any other string gets no button.
         */
        val FAB_ACTIONS = mapOf(
            "update" to FabAction.UPDATE, "poll" to FabAction.POLL, "news" to FabAction.NEWS,
            "event" to FabAction.PUBLIC_EVENT, "private" to FabAction.START_CHAT,
        )
    }
}
