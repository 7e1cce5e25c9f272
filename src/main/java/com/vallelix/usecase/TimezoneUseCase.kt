/*
 * Fires a one-off request that sends the device's current zone id to the server for one network;
 * setTimeZone returns at once, and a failure is only logged as a warning.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.SettingsService
import com.vallelix.dagger.MainDispatcher
import com.vallelix.module.data.model.api.request.TimeZoneRequest
import com.vallelix.util.Logger
import java.time.ZoneId
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Tells the server the device's time zone, which the do-not-disturb schedule runs in. */
class TimezoneUseCase @Inject constructor(
    private val settingsService: SettingsService,
    @MainDispatcher private val dispatcher: CoroutineDispatcher
) {
    fun setTimeZone(networkEid: String) {
        // A fresh scope per call, tied to no lifecycle, so the request is not cancelled when the
        // caller goes away.
        CoroutineScope(dispatcher).launch {
            runCatching { settingsService.setTimeZone(networkEid, TimeZoneRequest(ZoneId.systemDefault().id)) }
                .onFailure { Logger.reportWarning(TAG, "The time zone could not be saved", it) }
        }
    }

    private companion object {
        const val TAG = "TimezoneUseCase"
    }
}
