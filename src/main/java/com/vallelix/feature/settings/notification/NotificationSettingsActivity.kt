/*
 * Hosts the notification settings screens as fragments in one container and passes the network
 * identifier from the launch intent to most of them. It implements OpenFragmentListener and
 * TitleListener, so its fragments can ask it to push another screen or change the toolbar title.
 * The root NotificationSettingsFragment is placed only on first creation and is not added to the
 * back stack, so pressing back there finishes the activity. Every other screen replaces the
 * current one and is pushed onto the back stack, so back returns to the previous screen one step
 * at a time.
 */
package com.vallelix.feature.settings.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.vallelix.feature.settings.dnd.DndSettingsFragment
import com.vallelix.feature.settings.notification.diagnostics.NotificationsDiagnosticsFragment
import com.vallelix.feature.settings.notification.group.GroupNotificationSettingsFragment
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.extra
import dagger.android.AndroidInjection
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ActivitySettingsNotificationsBinding

class NotificationSettingsActivity : AppCompatActivity(), OpenFragmentListener, TitleListener {

    /**
     * Read through the extra delegate under the same key that newIntent writes.
     */
    private val networkEid: String by extra(NETWORK_EID)

    private lateinit var binding: ActivitySettingsNotificationsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injected before super.onCreate, so injected members are ready when restored fragments
        // are re-created during that call.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        binding = ActivitySettingsNotificationsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }

        // After recreation the fragment manager restores the current fragment and back stack
        // itself; adding the root again would stack a duplicate over it.
        if (savedInstanceState == null) {
            openFragment(
                NotificationSettingsFragment.newInstance(networkEid, SettingsScreen.NOTIFICATIONS, null),
                false
            )
        }
    }

    override fun openFragment(screen: SettingsScreen, type: SettingsType?) {
        openFragment(NotificationSettingsFragment.newInstance(networkEid, screen, type), true)
    }

    override fun openDnd() {
        openFragment(DndSettingsFragment.newInstance(networkEid), true)
    }

    override fun openNotificationDiagnostics() {
        // Unlike the other screens, the diagnostics screen is created without the network
        // identifier.
        openFragment(NotificationsDiagnosticsFragment(), true)
    }

    override fun openGroupNotifications() {
        openFragment(GroupNotificationSettingsFragment.ofMyBasicGroups(networkEid), true)
    }

    /**
     * replace removes whatever fragment is in the container. When the transaction is on the back
     * stack, popping it restores the replaced fragment.
     */
    private fun openFragment(fragment: Fragment, addToBackStack: Boolean) {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.containerNotificationSettings, fragment)
            .apply {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)

                if (addToBackStack) {
                    // Every pushed screen shares this one entry name, so back stack entries cannot
                    // be told apart by name.
                    addToBackStack(PUSH_BACKSTACK_ENTRY_NAME)
                }
            }
            .commit()
    }

    /**
     * Called by hosted fragments through TitleListener; if there is no support action bar, the
     * title is silently dropped.
     */
    override fun updateTitle(title: String) {
        supportActionBar?.title = title
    }

    companion object {
        private const val NETWORK_EID = "NETWORK_EID"
        private const val PUSH_BACKSTACK_ENTRY_NAME = "push_backstack"

        /**
         * Puts the network identifier under NETWORK_EID, where the extra delegate reads it.
         */
        fun newIntent(context: Context, networkEid: String): Intent {
            val intent = Intent(context, NotificationSettingsActivity::class.java)
            intent.putExtra(NETWORK_EID, networkEid)
            return intent
        }
    }
}
