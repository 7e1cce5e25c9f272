package com.vallelix.storage.repository.device

import com.vallelix.module.data.model.domain.DeviceModel
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The device registration last read from or saved on the server, for whoever shows it. */
@Singleton
class DeviceRepositoryCo @Inject constructor() {
    /**
     * Null until the first saveDevice. Saving a model equal to the current one emits nothing,
     * because a state flow skips equal values.
     */
    private val device = MutableStateFlow<DeviceModel?>(null)

    val deviceFlow: StateFlow<DeviceModel?> = device

    fun saveDevice(model: DeviceModel) {
        device.value = model
    }
}
