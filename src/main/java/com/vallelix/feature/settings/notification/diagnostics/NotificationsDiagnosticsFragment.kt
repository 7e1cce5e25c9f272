/*
 * Fills a single TextView once, when the view is created, from three sources. These are the
 * system's notification permission for this app, the last registered device id in shared storage,
 * and the settings of the device deviceRepositoryCo currently holds. Nothing is observed, so the
 * text does not follow later changes until the view is made again.
 */
package com.vallelix.feature.settings.notification.diagnostics

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import com.vallelix.feature.settings.notification.TitleListener
import com.vallelix.storage.repository.device.DeviceRepositoryCo
import com.vallelix.util.SharedStorageUtils
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R

/**
 * Why notifications might not arrive: whether the system lets the app show them, the device's
 * registration id, and how many kinds of notification it receives.
 */
class NotificationsDiagnosticsFragment : Fragment() {

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var deviceRepositoryCo: DeviceRepositoryCo

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    /**
     * The view is built in code; its text is set in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            id = R.id.notificationDiagnosticsText
            setTextAppearance(R.style.SettingsItem_Aligned_Subitem)
            // The same padding goes on all four sides.
            val padding = resources.getDimensionPixelSize(R.dimen.settings_padding)
            setPadding(padding, padding, padding, padding)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? TitleListener)?.updateTitle(getString(R.string.SETTINGS_NOTIFICATIONS_DIAGNOSTICS))
        // Reads the current value only. With no device held, both counts are 0, and a missing
        // device id shows as "-".
        val settings = deviceRepositoryCo.deviceFlow.value?.settings
        (view as TextView).text = getString(
            R.string.SETTINGS_NOTIFICATIONS_DIAGNOSTICS_TEXT,
            getString(if (NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) R.string.YES else R.string.NO),
            sharedStorageUtils.getLastRegisteredDeviceId() ?: "-",
            settings?.items?.count { it.enabled } ?: 0,
            settings?.items?.size ?: 0
        )
    }
}
