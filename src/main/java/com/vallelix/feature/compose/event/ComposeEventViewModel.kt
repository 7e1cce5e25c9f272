/*
 * Drives the event composer: one ComposeEventState in LiveData is replaced by a copy on every
 * change, and the ComposeEventModel draft inside it is edited through model. init must run first,
 * because every server call uses networkEid; it either seeds a one-hour slot or loads the event to
 * edit. Server work runs in launch, whose catch turns any failure into a OneShot error and returns
 * a running send to CAN_CREATE. The cover goes from pick or capture to crop to upload, and its
 * attachment eid returns to the screen as headerBackgroundEid. saveHeaderBackgroundEid writes that
 * eid into the draft, which onSendClicked turns into an EventRequest.
 */
package com.vallelix.feature.compose.event

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.webservice.EventService
import com.vallelix.api.webservice.GroupService
import com.vallelix.api.webservice.UserService
import com.vallelix.controller.adapter.delegates.renderers.events.EventDateTimeRenderer.EventDateTimeType
import com.vallelix.feature.compose.event.ComposeEventState.Status
import com.vallelix.feature.header.Events
import com.vallelix.module.data.model.api.request.EventRequest
import com.vallelix.module.data.model.api.response.EventResponse
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.UploadModel
import com.vallelix.module.data.model.domain.toModel
import com.vallelix.module.data.model.error.LocalError
import com.vallelix.usecase.uploader.StartUploadUseCaseCo
import com.vallelix.usecase.uploader.UploadRepository
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.rx.OneShot
import java.io.File
import java.time.LocalDateTime
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.launch

/** Writes a new public or private event, or edits one: recipient, dates, cover image and send. */
class ComposeEventViewModel @Inject constructor(
    private val eventService: EventService,
    private val groupService: GroupService,
    private val userService: UserService,
    private val startUpload: StartUploadUseCaseCo,
    private val uploadRepository: UploadRepository,
    private val sharedStorageUtils: SharedStorageUtils,
) : ViewModel() {

    /**
     * Starts with a default state, so the value that current and update read is never null.
     */
    private val state = MutableLiveData(ComposeEventState())
    private val current get() = state.value!!
    /**
     * Set once by init; reading it before init throws.
     */
    private lateinit var networkEid: String
    /**
     * Null for a new event, in which case the send creates the event instead of editing it.
     */
    private var eventEid: String? = null
    /**
     * One random id per view model, passed with every cover upload of this composer.
     */
    private val draftEid = UUID.randomUUID().toString()
    /**
     * File the camera writes to, kept between headerImageCaptureStarted and headerImageCaptured.
     */
    private var capturedFile: File? = null

    val isComposingNewEvent: Boolean get() = eventEid == null

    fun observeUiState(owner: LifecycleOwner, observer: Observer<ComposeEventState>) = state.observe(owner, observer)

    /**
     * Sets the LiveData value directly, so it must run on the main thread; viewModelScope
     * coroutines run there, so the updates inside launch blocks are allowed.
     */
    private fun update(change: ComposeEventState.() -> ComposeEventState) {
        state.value = current.change()
    }

    /**
     * Applies a change to the draft, creating an empty ComposeEventModel first when there is none
     * yet.
     */
    private fun model(change: ComposeEventModel.() -> ComposeEventModel) =
        update { copy(eventModel = (eventModel ?: ComposeEventModel()).change()) }

    /**
     * Catches any Exception from the block: the error is shown once, and a status of SENDING falls
     * back to CAN_CREATE so the user can send again; any other status is kept.
     */
    private fun launch(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (e: Exception) {
            update { copy(error = OneShot(e), status = if (status == Status.SENDING) Status.CAN_CREATE else status) }
        }
    }

    fun init(networkEid: String, eventEid: String?) {
        // Only the first call takes effect, since networkEid is initialized after it; later calls
        // keep the state already loaded.
        if (this::networkEid.isInitialized) return
        this.networkEid = networkEid
        this.eventEid = eventEid
        if (eventEid == null) {
            // Takes the time one hour from now and drops its minutes: at 14:25 the start becomes
            // 15:00 and the end 16:00.
            val start = LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0)
            model { copy(startDate = start, endDate = start.plusHours(1)) }
        } else {
            update { copy(isEditing = true) }
            launch {
                val event = eventService.getEvent(networkEid, eventEid).toModel()
                // Replaces the whole draft, seeded dates included, with the server's event.
                model { event }
            }
        }
    }

    /**
     * startDate must parse as ISO local date-time text, else the parse throws inside launch and is
     * shown as an error; the cover eid and the user list are left null.
     */
    private fun EventResponse.toModel() = ComposeEventModel(
        title, location, body, LocalDateTime.parse(startDate), endDate?.let(LocalDateTime::parse), isAllDay,
        headerBackgroundUrl, null, recipientEid, recipientType, null, recipientName
    )

    /** The groups are read so the recipient picker can open. */
    fun initRecipient() = launch {
        // Only the success of the call matters: the groups read here are not kept, and a failure
        // leaves isRecipientGroupsLoaded false.
        groupService.getGroups(networkEid, null, null)
        update { copy(isRecipientGroupsLoaded = true) }
    }

    fun selectRecipient(groupEid: String) = launch {
        val top = groupService.getGroups(networkEid, null, null)
        // Searches the top level and one level below it. Only groups flagged hasChildren are
        // expanded, so a deeper group is not found and the selection is then ignored.
        val group = (top + top.filter { it.hasChildren }.flatMap { groupService.getGroups(networkEid, it.eid, null) })
            .map { it.toModel() }.firstOrNull { it.eid == groupEid }
        group?.let {
            // The network itself gets type NETWORK and every other group GROUP; picking a group
            // clears any invited users.
            val type = if (it.type == GroupType.NETWORK) "NETWORK" else "GROUP"
            model { copy(recipientEid = it.eid, recipientType = type, recipientName = it.name, userEids = null) }
        }
    }

    /** A new public event starts with the network as its recipient. */
    fun loadDefaultRecipient() = launch {
        val network = groupService.getGroups(networkEid, null, null).map { it.toModel() }
            .firstOrNull { it.type == GroupType.NETWORK }
        // Hands the network's eid to the screen as a selection request rather than writing the
        // draft; without a network group no request is made.
        network?.let { update { copy(selectRecipient = OneShot(it.eid)) } }
    }

    fun removeRecipient() = model { copy(recipientEid = null, recipientType = null, recipientName = null, userEids = null) }

    /** A private event goes to the users picked (none yet: the screen opens with no recipient). */
    fun getUserRecipient(userEids: List<String> = emptyList()) = launch {
        // An empty pick changes nothing, so the draft keeps whatever recipient it had.
        if (userEids.isEmpty()) return@launch
        // Names come from the first page of at most 1000 users. Picked users beyond it are left
        // out of recipientName, which joins the names with ", ".
        val users = userService.getUsers(networkEid, null, 1, 1000).items.filter { it.eid in userEids }
        model { copy(recipientEid = null, recipientType = "USER", userEids = userEids, recipientName = users.joinToString { it.fullName.orEmpty() }) }
    }

    fun setAllDay(isAllDay: Boolean) {
        // Writes only on a real change, so observers are not fired again for the same value.
        if (current.eventModel?.isAllDay != isAllDay) model { copy(isAllDay = isAllDay) }
    }

    fun saveEventTitle(title: String) = model { copy(title = title) }

    fun saveEventLocation(location: String?) = model { copy(location = location) }

    fun saveEventBody(body: String?) = model { copy(body = body) }

    fun openDatePicker(type: EventDateTimeType) = update { copy(dateTimePickerIntent = OneShot(type)) }

    /** A start moved past the end takes the end along, keeping the event's length. */
    fun onDateTimeSelected(dateTime: LocalDateTime, type: EventDateTimeType) = when (type) {
        EventDateTimeType.START_DATE, EventDateTimeType.START_TIME -> model {
            val end = endDate
            // Only a start at or after the end moves the end. Example: start 10:00, end 11:00; a
            // new start of 11:30 gives an end of 12:30, while a new start of 10:30 keeps 11:00.
            val newEnd = if (end != null && startDate != null && !end.isAfter(dateTime)) {
                dateTime.plus(java.time.Duration.between(startDate, end))
            } else end
            copy(startDate = dateTime, endDate = newEnd)
        }
        // An end before the start is accepted here and refused later by onSendClicked.
        EventDateTimeType.END_DATE, EventDateTimeType.END_TIME -> model { copy(endDate = dateTime) }
    }

    fun updateCanCreateEventStatus(status: Status) {
        // The form may switch between CAN_CREATE and CAN_NOT_CREATE, but it can't override a send
        // in progress or one that succeeded.
        if (current.status != status && current.status != Status.SENDING && current.status != Status.SENDING_SUCCEED) {
            update { copy(status = status) }
        }
    }

    fun openCoverImageSelectionUI() {
        // Delete is offered for a cover picked in this session or for one the edited event already
        // had.
        val hasCover = current.coverImage != null || current.eventModel?.headerBackgroundUrl != null
        update { copy(showCoverImageMenu = OneShot(CoverMenuRequest(hasCover))) }
    }

    fun captureImageAttachmentClicked() = update { copy(events = OneShot(Events.CAPTURE_HEADER_IMAGE)) }

    fun selectImageAttachmentClicked() = update { copy(events = OneShot(Events.SELECT_HEADER_IMAGE)) }

    fun deleteHeaderImageConfirmed() {
        // Clears both the picked cover and the server cover URL, so the preview empties and the
        // menu no longer offers delete.
        update { copy(coverImage = null) }
        model { copy(headerBackgroundUrl = null) }
    }

    fun headerImageCaptureStarted(file: File?) {
        capturedFile = file
    }

    fun headerImageCaptured() {
        // Nothing happens when no capture was started; otherwise the file is handed on as a file
        // URI to be cropped.
        capturedFile?.let { update { copy(cropAbleImage = OneShot(CoverImage(android.net.Uri.fromFile(it).toString()))) } }
    }

    fun headerImageSelected(uri: String) = update { copy(cropAbleImage = OneShot(CoverImage(uri))) }

    /** Uploads the cropped cover; its eid comes back through [ComposeEventState.headerBackgroundEid]. */
    fun headerImageCropped(networkEid: String, uri: String, purpose: String) {
        // Shows the cropped cover at once and marks the upload as running until its end state is
        // read.
        update { copy(coverImage = CoverImage(uri), isUploadHeaderImageInProgress = true) }
        // Uses the networkEid argument, not the one given to init, together with the composer's
        // draftEid.
        val id = startUpload.execute(uri, networkEid, draftEid, purpose)
        launch {
            // Waits for the upload's end state. Any state other than Finished is handled as a
            // failure, which drops the cover and shows the upload's error.
            when (val s = uploadRepository.finished(id).state) {
                is UploadModel.State.Finished -> update {
                    // The eid reaches the screen as a one-shot; it enters the draft only when
                    // saveHeaderBackgroundEid is called with it.
                    copy(isUploadHeaderImageInProgress = false, headerBackgroundEid = OneShot(s.attachmentEid))
                }
                else -> update {
                    copy(isUploadHeaderImageInProgress = false, coverImage = null, error = OneShot((s as UploadModel.State.Failed).error))
                }
            }
        }
    }

    fun saveHeaderBackgroundEid(eid: String?) = model { copy(headerBackgroundEid = eid) }

    /** Refuses an event without a title or ending before it starts; else creates or edits it. */
    fun onSendClicked() {
        // Without a draft or a start date the send does nothing and shows no error.
        val event = current.eventModel ?: return
        val start = event.startDate ?: return
        val end = event.endDate
        // The title is checked first, so a blank title with bad dates reports only the title; an
        // end equal to the start passes.
        if (event.title.isNullOrBlank() || (end != null && end.isBefore(start))) {
            val message = if (event.title.isNullOrBlank()) "The event needs a title." else "The event can't end before it starts."
            update { copy(error = OneShot(LocalError(LocalError.Code.UNKNOWN, message, null, message))) }
            return
        }
        // Set before the request goes out, so updateCanCreateEventStatus can no longer change it;
        // a failure inside launch resets it to CAN_CREATE.
        update { copy(status = Status.SENDING) }
        // Dates are sent as LocalDateTime.toString text, the ISO form that toModel parses back.
        val request = EventRequest(
            event.title, event.body, event.location, start.toString(), end?.toString(), event.isAllDay,
            event.recipientEid, event.recipientType, event.userEids, event.headerBackgroundEid
        )
        launch {
            val eid = eventEid
            // eventEid from init decides between creating and editing.
            if (eid == null) eventService.createEvent(networkEid, request) else eventService.editEvent(networkEid, eid, request)
            update { copy(status = Status.SENDING_SUCCEED) }
        }
    }
}
