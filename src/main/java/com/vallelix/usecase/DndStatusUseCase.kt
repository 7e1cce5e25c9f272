package com.vallelix.usecase

import android.content.SharedPreferences
import com.google.gson.Gson
import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.SettingsService
import com.vallelix.dagger.MainDispatcher
import com.vallelix.extensions.formatHourMinute
import com.vallelix.module.data.model.api.request.DndRequest
import com.vallelix.module.data.model.api.response.DndResponse
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.vallelix.spar.R

/**
 * Reads and changes the signed-in user's do-not-disturb state on the server, and keeps the last
 * state the server gave on the device, so the screen can show it before the server answers.
 * Callbacks run on the main thread.
 */
class DndStatusUseCase @Inject constructor(
    private val settingsService: SettingsService,
    private val preferences: SharedPreferences,
    private val gson: Gson,
    private val apiErrorMapper: ApiErrorMapper,
    private val stringProvider: StringProvider,
    @MainDispatcher private val dispatcher: CoroutineDispatcher
) {

    /**
     * Null until some call has succeeded; after that it holds the last successful answer.
     */
    fun getDndFromStorage(): DndResponse? =
        preferences.getString(KEY_DND, null)?.let { gson.fromJson(it, DndResponse::class.java) }

    fun getDndStatusFromApi(networkEid: String, userEid: String, onSuccess: (DndResponse) -> Unit, onError: (Throwable) -> Unit) =
        call({ settingsService.getDnd(networkEid, userEid) }, onSuccess, onError)

    /** On failure [onError] also gets the last state the server gave. */
    fun setDndStatus(networkEid: String, status: Boolean, onSuccess: (DndResponse) -> Unit, onError: (Throwable, DndResponse) -> Unit) =
        call({ settingsService.updateDnd(networkEid, DndRequest(enabled = status)) }, onSuccess) { onError(it, lastKnown()) }

    /**
     * Sends only the schedule fields. On failure onError gets the last stored state.
     */
    fun setDndSchedule(
        networkEid: String,
        schedule: Boolean,
        startTime: java.time.LocalTime,
        endTime: java.time.LocalTime,
        onSuccess: (DndResponse) -> Unit,
        onError: (Throwable, DndResponse) -> Unit
    ) = call(
        { settingsService.updateDnd(networkEid, DndRequest(schedule = schedule, startTime = startTime, endTime = endTime)) },
        onSuccess
    ) { onError(it, lastKnown()) }

    /** What the change means for the user: on now, off with the schedule's next start, or off. */
    fun getScheduleMessageText(dnd: DndResponse, is24HourFormat: Boolean): String = when {
        dnd.dndEnabled -> stringProvider.getStringById(R.string.DND_ENABLED_MESSAGE)
        // Reached only when do-not-disturb is off. The start time is shown in 12- or 24-hour form
        // as asked.
        dnd.scheduleEnabled -> stringProvider.getStringById(
            R.string.DND_DISABLED_UNTIL_SCHEDULE_MESSAGE,
            formatHourMinute(dnd.start, is24HourFormat)
        )
        else -> stringProvider.getStringById(R.string.DND_DISABLED_MESSAGE)
    }

    /**
     * An empty DndResponse when nothing is stored yet, so onError always gets a state.
     */
    private fun lastKnown() = getDndFromStorage() ?: DndResponse()

    private fun call(request: suspend () -> DndResponse, onSuccess: (DndResponse) -> Unit, onError: (Throwable) -> Unit) {
        // Each call runs in a new scope on the main dispatcher, and nothing here keeps its job.
        CoroutineScope(dispatcher).launch {
            val dnd = try {
                request()
            } catch (e: CancellationException) {
                // Cancellation is passed on rather than reported to onError as an API error.
                throw e
            } catch (e: Exception) {
                // Nothing is stored on failure, so the stored state stays the last success.
                onError(apiErrorMapper.map(e))
                return@launch
            }
            // Stored before onSuccess, so getDndFromStorage inside onSuccess already returns this
            // answer.
            preferences.edit().putString(KEY_DND, gson.toJson(dnd)).apply()
            onSuccess(dnd)
        }
    }

    private companion object {
        const val KEY_DND = "dnd_status"
    }
}
