/*
 * Builds a single-choice alert dialog from CHOICES with nothing checked. It then asks the server
 * for this event's reminder and checks the matching row when the answer comes. Tapping a row saves
 * that choice right away. Only a successful save tells the listener and closes the dialog, so
 * after a failure the dialog stays open for another try.
 */
package com.vallelix.feature.settings.eventreminders.eventreminder

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.vallelix.api.webservice.EventService
import com.vallelix.error.ErrorHandler
import com.vallelix.module.data.model.api.response.EventReminderResponse
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.coroutines.launch
import nl.vallelix.spar.R

/** Lets the user choose when to be reminded of one event; the current choice is checked once loaded. */
class EventReminderSettingsDialogFragment : DialogFragment() {

    interface Listener {
        fun onEventReminderSetSuccess(message: String)
    }

    @Inject lateinit var eventService: EventService

    var listener: Listener? = null
        /**
         * The setter is renamed on the JVM because a setter taking Listener? would compile to the
         * same signature as setListener(Listener).
         */
        @JvmName("setListenerOrNull") set

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onAttach(context: Context) {
        // Injected before super.onAttach so eventService is set by the time onCreateDialog runs.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Both ids must be in the arguments, which newInstance puts there; otherwise the
        // assertions throw.
        val networkEid = requireArguments().getString(NETWORK_EID)!!
        val eventEid = requireArguments().getString(MESSAGE_EID)!!
        // Row i of the list is CHOICES[i], so a tap's index maps straight to minutes. Tapping the
        // fourth row (which = 3) saves 60, and the first saves null.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.EVENT_RSVP_REMINDER)
            .setSingleChoiceItems(CHOICES.map { getString(it.second) }.toTypedArray(), -1) { _, which ->
                save(networkEid, eventEid, CHOICES[which].first)
            }
            .setNegativeButton(R.string.ACTION_CANCEL, null)
            .create()
        // Runs while the dialog is already showing; a failed read is dropped and leaves no row
        // checked.
        lifecycleScope.launch {
            runCatching { eventService.getReminder(networkEid, eventEid) }
                .onSuccess { reminder -> dialog.listView?.setItemChecked(CHOICES.indexOfFirst { it.first == reminder.minutesBefore }, true) }
        }
        return dialog
    }

    /**
     * Runs in the fragment's lifecycleScope, so it ends with the fragment; the launched job is
     * returned.
     */
    private fun save(networkEid: String, eventEid: String, minutesBefore: Int?) = lifecycleScope.launch {
        runCatching { eventService.setReminder(networkEid, eventEid, EventReminderResponse(minutesBefore)) }
            .onSuccess {
                listener?.onEventReminderSetSuccess(getString(R.string.EVENT_REMINDER_SET))
                // Allows state loss so dismissing still works if the answer comes after the host
                // saved its state.
                dismissAllowingStateLoss()
            }
            .onFailure { ErrorHandler.handleError(activity, it) }
    }

    companion object {
        /**
         * The simple class name, usable as the tag when the dialog is shown.
         */
        val TAG: String = EventReminderSettingsDialogFragment::class.java.simpleName
        private const val NETWORK_EID = "NETWORK_EID"
        private const val MESSAGE_EID = "MESSAGE_EID"

        /** The reminders one can choose: minutes before the start (null for none) and their labels. */
        val CHOICES = listOf(
            null to R.string.EVENT_REMINDER_NONE,
            0 to R.string.EVENT_REMINDER_AT_START,
            15 to R.string.EVENT_REMINDER_15_MINUTES,
            60 to R.string.EVENT_REMINDER_1_HOUR,
            1440 to R.string.EVENT_REMINDER_1_DAY,
        )

        @JvmStatic
        fun newInstance(networkEid: String, messageEid: String) = EventReminderSettingsDialogFragment().apply {
            arguments = Bundle().apply {
                putString(NETWORK_EID, networkEid)
                putString(MESSAGE_EID, messageEid)
            }
        }
    }
}
