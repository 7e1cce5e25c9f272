/*
 * Builds the main screen's overflow menu and handles taps on it. The network's own entries from
 * MenuItemsMenu come first, then the fixed settings and feedback entries from ENTRIES. load
 * fetches the network's entries in the activity's lifecycle scope and then rebuilds the menu, so
 * addTo runs again with them. onSelected lets the network entries claim a tap first. A settings
 * item then needs a stored network: contact info navigates within the main screen, and the other
 * settings items start an activity.
 */
package com.vallelix.feature.settings

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.lifecycle.lifecycleScope
import com.vallelix.feature.feedback.FeedbackTransparentActivity
import com.vallelix.feature.feedback.FeedbackType
import com.vallelix.feature.settings.media.MediaSettingsActivity
import com.vallelix.feature.settings.notification.NotificationSettingsActivity
import com.vallelix.feature.settings.privacy.PrivacySettingsActivity
import com.vallelix.util.SharedStorageUtils
import javax.inject.Inject
import kotlinx.coroutines.launch
import nl.vallelix.spar.R

/**
 * The main screen's menu entries: the network's own ones ([MenuItemsMenu]), then the settings: each opens its settings screen for the open network, and the
 * feedback sheet.
 */
class SettingsMenu @Inject constructor(
    private val sharedStorageUtils: SharedStorageUtils,
    private val menuItemsMenu: MenuItemsMenu
) {

    /** Reads the open network's own menu entries, then has [activity] build its menu again. */
    fun load(activity: AppCompatActivity) {
        // Without a stored network, nothing is loaded.
        val networkEid = sharedStorageUtils.getNetworkEid() ?: return
        activity.lifecycleScope.launch {
            menuItemsMenu.load(networkEid)
            // Rebuilding the menu makes addTo run again, now with the loaded entries.
            activity.invalidateOptionsMenu()
        }
    }

    fun addTo(activity: Activity, menu: Menu) {
        menuItemsMenu.addTo(activity, menu)
        // Settings items are added with no group, so MenuItemsMenu's group check passes over them.
        ENTRIES.forEach { (id, title) -> menu.add(Menu.NONE, id, Menu.CATEGORY_SECONDARY, title) }
    }

    /** Opens the screen of a settings entry; false for any other item. */
    fun onSelected(activity: Activity, item: MenuItem): Boolean {
        if (menuItemsMenu.onSelected(activity, item)) return true
        // Items that are not in ENTRIES are left to the caller.
        if (ENTRIES.none { it.first == item.itemId }) return false
        // Without a stored network, even a settings item returns false.
        val networkEid = sharedStorageUtils.getNetworkEid() ?: return false
        // Contact info has no intent in intentFor, so it navigates here and no activity is
        // started.
        if (item.itemId == R.id.action_settings_contact_info) {
            // A destination of the main screen's navigation (navigation/main_navigation.xml).
            Navigation.findNavController(activity, R.id.main_nav_host)
                .navigate(R.id.contactInfoScreen, bundleOf("NETWORK_EID" to networkEid))
        }
        intentFor(activity, item.itemId, networkEid)?.let(activity::startActivity)
        return true
    }

    private fun intentFor(activity: Activity, id: Int, networkEid: String): Intent? = when (id) {
        R.id.action_settings_notifications -> NotificationSettingsActivity.newIntent(activity, networkEid)
        R.id.action_settings_media -> MediaSettingsActivity.getStartIntent(activity, networkEid)
        R.id.action_settings_privacy -> PrivacySettingsActivity.getStartIntent(activity, networkEid)
        // Feedback does not use the network id.
        R.id.action_feedback -> FeedbackTransparentActivity.getIntent(activity, FeedbackType.APP_SURVEY)
        else -> null
    }

    private companion object {
        /**
         * This list sets the order of the settings entries in the menu, and onSelected uses it to
         * recognise them.
         */
        val ENTRIES = listOf(
            R.id.action_settings_notifications to R.string.SETTINGS_NOTIFICATIONS_TITLE,
            R.id.action_settings_media to R.string.SETTINGS_MEDIA_TITLE,
            R.id.action_settings_privacy to R.string.SETTINGS_PRIVACY_TITLE,
            R.id.action_settings_contact_info to R.string.SETTINGS_CONTACT_INFO_TITLE,
            R.id.action_feedback to R.string.FEEDBACK_TITLE
        )
    }
}
