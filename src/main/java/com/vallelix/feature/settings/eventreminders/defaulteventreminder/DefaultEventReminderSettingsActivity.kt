/*
 * Builds one radio button per entry of the shared reminder choices and checks the one matching the
 * network's default reminder read from the server. Button i always stands for CHOICES[i], so
 * checked ids map back to minutes by position. The change listener is attached only after the
 * first read has finished, so checking the loaded value sends nothing. Start it through newIntent
 * so the network id extra is present.
 */
package com.vallelix.feature.settings.eventreminders.defaulteventreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.vallelix.api.webservice.EventService
import com.vallelix.error.ErrorHandler
import com.vallelix.feature.settings.eventreminders.eventreminder.EventReminderSettingsDialogFragment.Companion.CHOICES
import com.vallelix.module.data.model.api.response.EventReminderResponse
import com.vallelix.util.NetworkColorUtils
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.coroutines.launch
import nl.vallelix.spar.R

/** The reminder the user gets of events by default: one choice of [CHOICES], saved when picked. */
class DefaultEventReminderSettingsActivity : AppCompatActivity() {

    @Inject lateinit var eventService: EventService

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_default_event_reminder_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.EVENT_REMINDER_DEFAULT_SETTINGS)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)

        // Starting the activity without the extra that newIntent puts in throws here.
        val networkEid = intent.getStringExtra(NETWORK_EID)!!
        val group = findViewById<RadioGroup>(R.id.defaultReminderRadioGroup)
        // The buttons get no id of their own; RadioGroup gives each added child without an id a
        // generated one, which the change listener later matches.
        val buttons = CHOICES.map { (_, label) -> RadioButton(this).apply { setText(label); group.addView(this) } }
        lifecycleScope.launch {
            // The checked button is found by position: a default of 1440 gives index 4, the
            // one-day button. A value not among the choices, such as 30, gives -1, which
            // coerceAtLeast turns into 0, the no-reminder button. A failed read goes to
            // ErrorHandler and leaves every button unchecked.
            runCatching { eventService.getDefaultReminder(networkEid) }
                .onSuccess { reminder -> buttons[CHOICES.indexOfFirst { it.first == reminder.minutesBefore }.coerceAtLeast(0)].isChecked = true }
                .onFailure { ErrorHandler.handleError(this@DefaultEventReminderSettingsActivity, it) }
            // Set after the read either way, so the user can still pick after a failed read.
            group.setOnCheckedChangeListener { _, id ->
                val minutes = CHOICES[buttons.indexOfFirst { it.id == id }].first
                lifecycleScope.launch {
                    // Each pick is sent at once in its own coroutine, and a failure goes to
                    // ErrorHandler.
                    runCatching { eventService.setDefaultReminder(networkEid, EventReminderResponse(minutes)) }
                        .onFailure { ErrorHandler.handleError(this@DefaultEventReminderSettingsActivity, it) }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val NETWORK_EID = "NETWORK_EID"

        @JvmStatic
        fun newIntent(context: Context, networkEid: String): Intent =
            Intent(context, DefaultEventReminderSettingsActivity::class.java).putExtra(NETWORK_EID, networkEid)
    }
}
