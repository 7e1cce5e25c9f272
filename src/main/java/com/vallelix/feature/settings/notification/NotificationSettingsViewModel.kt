package com.vallelix.feature.settings.notification

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.vallelix.module.data.model.api.response.DeviceResponse
import com.vallelix.module.data.model.domain.NotificationItem
import com.vallelix.storage.repository.device.DeviceRepository
import com.vallelix.usecase.model.notification.NotificationSettings
import com.vallelix.viewmodel.ViewModelUiState
import com.vallelix.viewmodel.rx.OneShot
import java.util.UUID
import javax.inject.Inject
import nl.vallelix.vallelix.BuildConfig

/** The notification settings screens' state: this device's settings, or an error. */
data class NotificationSettingsState(
    val settings: NotificationSettings? = null,
    val error: OneShot<Throwable> = OneShot.empty()
)

/**
 * Reads this device's registration from the server (registering it first when it has none) and
 * saves each change there; after a failed save the screen goes back to the saved settings.
 */
class NotificationSettingsViewModel @Inject constructor(
    private val deviceRepository: DeviceRepository
) : ViewModel(), ViewModelUiState<NotificationSettingsState> {

    private val uiState = MutableLiveData(NotificationSettingsState())
    /**
     * The last settings the server answered with; errors fall back to these.
     */
    private var device: DeviceResponse? = null
    /**
     * The last change sent. Further changes build on it, so two quick flips are sent together and
     * the second does not drop the first.
     */
    private var pending: DeviceResponse? = null

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<NotificationSettingsState>) =
        uiState.observe(owner, observer)

    /**
     * A device with no saved registration id gets a new random id and is registered by the same
     * save that sends changes.
     */
    fun load() {
        val deviceId = deviceRepository.getLastRegisteredDeviceId()
        if (deviceId == null) {
            save(DeviceResponse(deviceId = UUID.randomUUID().toString(), whitelabelApp = BuildConfig.APP_ID, notificationProvider = PROVIDER))
        } else {
            deviceRepository.getDevice(deviceId, ::show, ::showError)
        }
    }

    /** Loads when nothing was read or sent yet, as after the process was restored with saved state. */
    fun loadIfNeeded() {
        // Both null means nothing was read and nothing is in flight, so a second call does not
        // start a second registration.
        if (device == null && pending == null) load()
    }

    fun setEnabled(item: NotificationItem, enabled: Boolean) {
        val current = pending ?: device ?: return
        // Adding the pair replaces that kind's entry in the map, or adds it when missing.
        save(current.copy(notificationTypes = current.notificationTypes + (item.type to enabled)))
    }

    fun setPrivacyLevel(level: NotificationSettings.PrivacyLevel) {
        val current = pending ?: device ?: return
        save(current.copy(privacyLevel = level))
    }

    private fun save(changed: DeviceResponse) = deviceRepository.updateDevice(changed.also { pending = it }, ::show, ::showError)

    private fun show(response: DeviceResponse) {
        device = response
        uiState.postValue(NotificationSettingsState(NotificationSettings.of(response)))
    }

    private fun showError(error: Throwable) {
        // The next change builds on the server's settings again, not on the failed one.
        pending = null
        // The settings are null here when nothing was ever read, e.g. when the first registration
        // failed.
        uiState.postValue(NotificationSettingsState(device?.let(NotificationSettings::of), OneShot(error)))
    }

    private companion object {
        /** Stand-in: no push service in this build (see PushRegistrar). */
        const val PROVIDER = "none"
    }
}
