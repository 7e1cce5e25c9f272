/*
 * Builds the privacy screen state from the server's response. Each nullable flag becomes a
 * three-way status, and the usage-data switch is shown only when the server sends that field.
 */
package com.vallelix.viewmodel.privacy

import com.vallelix.module.data.model.api.response.PrivacySettingsResponse
import com.vallelix.viewmodel.rx.OneShot

/** What the privacy settings screen shows: each switch's state (UNKNOWN until loaded), loading, an error. */
data class PrivacySettingsState(
    val isLoading: Boolean = false,
    val shareEmailStatus: CheckedStatus = CheckedStatus.UNKNOWN,
    val showShareUsageData: Boolean = false,
    val shareUsageDataStatus: CheckedStatus = CheckedStatus.UNKNOWN,
    val error: OneShot<Throwable> = OneShot.empty()
) {
    enum class CheckedStatus { CHECKED, UNCHECKED, UNKNOWN }

    companion object {
        /**
         * Leaves isLoading false and error empty. A response whose shareUsageData is null gives a
         * hidden switch with status UNKNOWN.
         */
        fun of(settings: PrivacySettingsResponse) = PrivacySettingsState(
            shareEmailStatus = status(settings.shareEmail),
            showShareUsageData = settings.shareUsageData != null,
            shareUsageDataStatus = status(settings.shareUsageData)
        )

        private fun status(checked: Boolean?) = when (checked) {
            true -> CheckedStatus.CHECKED
            false -> CheckedStatus.UNCHECKED
            // A missing value reads as UNKNOWN, the same as before any load.
            null -> CheckedStatus.UNKNOWN
        }
    }
}
