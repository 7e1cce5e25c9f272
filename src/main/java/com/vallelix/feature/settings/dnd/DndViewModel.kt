/*
 * Holds the do-not-disturb state for one network and publishes it as LiveData: a UI state stream
 * of DndUiState and a one-shot event stream of DndEvents wrapped in Event. The setters update the
 * cached dnd optimistically and mark the state as loading. DndStatusUseCase then replaces the
 * cache with the server response, or with the last known status on failure. Reads come from
 * storage or the API, and DndService pushes enabled changes. init(networkEid) must run before any
 * call that uses the network id.
 */
package com.vallelix.feature.settings.dnd

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import com.vallelix.module.data.model.api.response.DndResponse
import com.vallelix.service.DndService
import com.vallelix.storage.repository.user.UserRepository
import com.vallelix.ui.event.Event
import com.vallelix.ui.event.EventObserver
import com.vallelix.ui.state.banners.BannerUiState
import com.vallelix.ui.state.banners.BannerUiState.DndUiState
import com.vallelix.usecase.DndStatusUseCase
import com.vallelix.usecase.GetUserUseCase
import com.vallelix.usecase.TimezoneUseCase
import com.vallelix.viewmodel.ViewModelUiEvents
import com.vallelix.viewmodel.ViewModelUiState
import java.time.LocalTime

class DndViewModel(
    private val userRepository: UserRepository,
    private val dndUseCase: DndStatusUseCase,
    private val timezoneUseCase: TimezoneUseCase,
    private val userUseCase: GetUserUseCase,
    private val dndService: DndService
) : ViewModel(), ViewModelUiState<BannerUiState>, ViewModelUiEvents<DndEvents>, DndService.Listener, LifecycleObserver {

    /**
     * lateinit: the setters, requestRemoteDnd and updateTimeZone throw if init has not set this
     * yet.
     */
    private lateinit var networkEid: String
    private val dndUiState = MutableLiveData<DndUiState>()
    private val dndEventsState = MutableLiveData<Event<DndEvents>>()

    /**
     * Last known state, which the setters, the listener and the loaders keep in step with the UI
     * state.
     */
    var dnd: DndResponse = DndResponse()
        private set

    /**
     * Paired with removeListener in onCleared, so the service does not keep a cleared instance.
     */
    init {
        dndService.addListener(this)
    }

    override fun observeUiState(
        owner: LifecycleOwner,
        observer: Observer<BannerUiState>
    ) = dndUiState.observe(owner, Observer { observer.onChanged(it) })

    override fun observeEvents(
        owner: LifecycleOwner,
        observer: EventObserver<DndEvents>
    ) = dndEventsState.observe(owner, Observer { observer.onChanged(it) })

    fun init(networkEid: String) {
        this.networkEid = networkEid
    }

    fun setDndStatus(status: Boolean, is24HourFormat: Boolean) {
        // A null response with the loading flag set signals that a request is in flight.
        dndUiState.value = DndUiState(null, true)
        // Optimistic: the time pickers read this value before the server answers.
        dnd = dnd.copy(enabled = status)
        dndUseCase.setDndStatus(
            networkEid,
            status,
            onSuccess = { response ->
                dnd = response
                dndUiState.value = DndUiState(response, false)

                val infoMessage = dndUseCase.getScheduleMessageText(response, is24HourFormat)
                dndEventsState.value = Event(DndEvents.Info(infoMessage))
            },
            onError = { error, lastDndStatus ->
                dnd = lastDndStatus
                dndUiState.value = DndUiState(lastDndStatus, false)
                dndEventsState.value = Event(DndEvents.Error(error))
            }
        )
    }

    fun setDndSchedule(schedule: Boolean, startTime: LocalTime, endTime: LocalTime) {
        dndUiState.value = DndUiState(null, true)
        dnd = dnd.copy(schedule = schedule, startTime = startTime, endTime = endTime)
        dndUseCase.setDndSchedule(
            networkEid,
            schedule,
            startTime,
            endTime,
            onSuccess = { response ->
                dnd = response
                dndUiState.value = DndUiState(response, false)
            },
            onError = { error, lastDndStatus ->
                dnd = lastDndStatus
                dndUiState.value = DndUiState(lastDndStatus, false)
                dndEventsState.value = Event(DndEvents.Error(error))
            }
        )
    }

    fun requestLocalDnd() {
        // A null from storage keeps the current cache, which is still re-emitted below.
        dndUseCase.getDndFromStorage()?.let { dnd = it }
        dndUiState.value = DndUiState(dnd, false)
    }

    fun requestRemoteDnd(showForError: Boolean = false) {
        // Failures stay silent unless the caller asks for them, as the ON_START refresh does.
        val onError: (Throwable) -> Unit = { error ->
            if (showForError) {
                dndEventsState.value = Event(DndEvents.Error(error))
            }
        }
        val onSuccess: (DndResponse) -> Unit = { response ->
            dnd = response
            dndUiState.value = DndUiState(response, false)
        }

        userRepository.getCurrentUserId()?.let { userEid ->
            dndUseCase.getDndStatusFromApi(networkEid, userEid, onSuccess, onError)
        } ?: onError.invoke(Throwable("currentUserId is null"))
    }

    fun updateTimeZone() {
        timezoneUseCase.setTimeZone(networkEid)
    }

    fun onStartTimeClicked() {
        dndEventsState.value = Event(DndEvents.TimePickerStartTime(dnd))
    }

    fun onEndTimeClicked() {
        dndEventsState.value = Event(DndEvents.TimePickerEndTime(dnd))
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStartLifecycleEvent() {
        // ON_START can arrive before init, and the lateinit read would throw.
        if (::networkEid.isInitialized) {
            requestRemoteDnd(showForError = true)
        }
    }

    fun rePostDndUiState() {
        // postValue allows calls from a background thread; the value reaches observers later, on
        // the main thread.
        dndUiState.postValue(DndUiState(dnd, false))
    }

    override fun onDndChange(userEid: String, enabled: Boolean) {
        val currentUserEid = userUseCase.getActiveUser()?.eid
        // Changes for other users are ignored. With no active user, no non-null userEid matches.
        if (userEid != currentUserEid) return
        dnd = dnd.copy(enabled = enabled)
        dndUiState.value = DndUiState(dnd, false)
    }

    override fun onCleared() {
        super.onCleared()
        dndService.removeListener(this)
    }
}
