/*
 * Shows and edits one network's do-not-disturb settings: an on/off checkbox, a scheduled checkbox
 * and a start/end time pair. In onActivityCreated, a view model shared with the activity is
 * initialised with the network eid argument and asked for local data. It pushes BannerUiState and
 * DndEvents back through two observers. Incoming state refills the checkboxes and time labels
 * without echoing back, while user toggles and picked times go to the view model. The time labels
 * also hold the schedule: sendScheduleDates parses their text back into LocalTime values.
 */
package com.vallelix.feature.settings.dnd

import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.ViewUtils
import com.vallelix.extensions.formatHourMinute
import com.vallelix.extensions.toLocalTimeHourMinute
import com.vallelix.feature.settings.notification.TitleListener
import com.vallelix.module.data.model.api.response.DndResponse
import com.vallelix.ui.event.EventObserver
import com.vallelix.ui.state.banners.BannerUiState
import com.vallelix.util.NetworkColors
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import java.time.LocalTime
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentSettingsDndBinding

class DndSettingsFragment :
    Fragment(),
    CompoundButton.OnCheckedChangeListener,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Scoped to the activity, so other fragments of that activity share it; it is only assigned in
     * onActivityCreated, and touching it before then throws.
     */
    private lateinit var dndViewModel: DndViewModel
    /**
     * Cast from the host in onAttach; it stays null when the host lacks the interface, and every
     * call on it is then skipped.
     */
    private var dataLoadingListener: DataLoadingListener? = null
    private var titleListener: TitleListener? = null

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private val binding by ViewBindingDelegate(FragmentSettingsDndBinding::inflate)

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach so viewModelFactory is set before the view model is
        // built.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
        dataLoadingListener = context as? DataLoadingListener
        titleListener = context as? TitleListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val color = NetworkColors.getInstance().toolbarBgColor
        ViewUtils.setDrawableColorFilter(binding.dndSettingsDndCheckbox, color)
        ViewUtils.setDrawableColorFilter(binding.dndScheduledCheckbox, color)
        titleListener?.updateTitle(getString(R.string.SETTINGS_NOTIFICATIONS_ITEM_DND_TITLE))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dndViewModel = ViewModelProvider(requireActivity(), viewModelFactory)[DndViewModel::class.java]

        // A missing argument throws, so the fragment must be created through newInstance.
        val networkEid = arguments?.getString(ARG_NETWORK_EID)
            ?: throw Exception("network eid cannot be null")
        dndViewModel.init(networkEid)
        dndViewModel.requestLocalDnd()
        // Both observers follow viewLifecycleOwner, so they stop delivering once the view is
        // destroyed.
        dndViewModel.observeUiState(viewLifecycleOwner, dndUiObserver)
        dndViewModel.observeEvents(viewLifecycleOwner, dndEventObserver)
        // The view model watches the fragment's own lifecycle; onDetach removes it again.
        lifecycle.addObserver(dndViewModel)
    }

    override fun onDetach() {
        lifecycle.removeObserver(dndViewModel)
        titleListener = null
        dataLoadingListener = null
        super.onDetach()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Listeners are attached only after view state restore, so restored checkbox states do not
        // fire onCheckedChanged and reach the view model.
        binding.dndSettingsDndCheckbox.setOnCheckedChangeListener(this)
        binding.dndScheduledCheckbox.setOnCheckedChangeListener(this)
        binding.dndSettingsStartTimeContainer.setOnClickListener { dndViewModel.onStartTimeClicked() }
        binding.dndSettingsEndTimeContainer.setOnClickListener { dndViewModel.onEndTimeClicked() }
    }

    override fun onRefresh() {
        dndViewModel.requestRemoteDnd()
    }

    private fun fillContent(dndResponse: DndResponse) {
        val dndEnabled = dndResponse.dndEnabled
        setCheckboxSilently(binding.dndSettingsDndCheckbox, dndEnabled)
        val scheduleEnabled = dndResponse.scheduleEnabled
        setCheckboxSilently(binding.dndScheduledCheckbox, scheduleEnabled)
        // INVISIBLE keeps the schedule row's space in the layout while hidden.
        binding.dndSettingsScheduledTimeContainer.visibility = if (scheduleEnabled) View.VISIBLE else View.INVISIBLE
        // The 12- or 24-hour choice is read from the device each time, both here and when parsing.
        val is24hrFormat = DateFormat.is24HourFormat(requireContext())
        binding.dndSettingsStartTimeTextView.text = formatHourMinute(dndResponse.start, is24hrFormat)
        binding.dndSettingsEndTimeTextView.text = formatHourMinute(dndResponse.end, is24hrFormat)

        // Tells the host that content is shown, on every state update and not just the first.
        dataLoadingListener?.onDataLoaded()
    }

    private fun showSnackbar(text: String) {
        // Targets the window's content view; if the fragment has no view, no snackbar appears.
        view?.rootView?.findViewById<View>(android.R.id.content)?.let {
            Snackbar.make(it, text, Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun setCheckboxSilently(checkBox: CheckBox, value: Boolean) {
        // Detaching first stops this programmatic change from being sent back to the view model as
        // a user toggle.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = value
        checkBox.setOnCheckedChangeListener(this)
        val color = NetworkColors.getInstance().toolbarBgColor
        ViewUtils.setDrawableColorFilter(checkBox, color)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.dndSettingsDndCheckbox -> dndViewModel.setDndStatus(
                isChecked,
                DateFormat.is24HourFormat(
                    requireContext()
                )
            )
            // Turning the schedule on or off re-sends whatever times the two labels currently
            // show.
            R.id.dndScheduledCheckbox -> sendScheduleDates(isChecked)
        }

        ViewUtils.setDrawableColorFilter(buttonView, NetworkColors.getInstance().toolbarBgColor)
    }

    private fun showTimePickerForStart(dndResponse: DndResponse) {
        showTimePicker(binding.dndSettingsStartTimeTextView, dndResponse.start.hour, dndResponse.start.minute)
    }

    private fun showTimePickerForEnd(dndResponse: DndResponse) {
        showTimePicker(binding.dndSettingsEndTimeTextView, dndResponse.end.hour, dndResponse.end.minute)
    }

    /**
     * A null hour or minute opens the dialog at 00:00.
     */
    private fun showTimePicker(textView: TextView, hour: Int?, minute: Int?) {
        val timePickerDialog = TimePickerDialog(
            context,
            R.style.DatePickerTheme,
            { _, hourOfDay, minute1 -> onTimeSet(textView, hourOfDay, minute1) },
            hour ?: 0,
            minute ?: 0,
            DateFormat.is24HourFormat(requireContext())
        )
        timePickerDialog.show()
    }

    private fun onTimeSet(textView: TextView, hour: Int, minute: Int) {
        val hourMinute = LocalTime.of(hour, minute)
        val correctedTime = getCorrectedTime(textView, hourMinute)
        val is24Hour = DateFormat.is24HourFormat(requireContext())
        textView.text = formatHourMinute(correctedTime, is24Hour)
        // Picking either time always sends the schedule as enabled, whatever the scheduled
        // checkbox shows.
        sendScheduleDates(true)
    }

    // Shifts the picked time by one minute so start and end never coincide
    private fun getCorrectedTime(textView: TextView, hourMinute: LocalTime): LocalTime {
        // This compares against the view model's stored dnd, not the labels. Example: if the
        // stored end is 22:00 and the start picked is 22:00, the result is 21:59.
        val getEndTimeBeforeStartTimeSetsMinusOneCorrectedTime =
            textView == binding.dndSettingsStartTimeTextView && hourMinute == dndViewModel.dnd.end

        // Example: if the stored start is 07:00 and the end picked is 07:00, the result is 07:01;
        // LocalTime wraps, so 23:59 becomes 00:00 and 00:00 minus one becomes 23:59.
        val startTimeBeforeEndTimeSetsPlusOneCorrectedTime =
            textView == binding.dndSettingsEndTimeTextView && hourMinute == dndViewModel.dnd.start

        return when {
            getEndTimeBeforeStartTimeSetsMinusOneCorrectedTime -> hourMinute.minusMinutes(1)
            startTimeBeforeEndTimeSetsPlusOneCorrectedTime -> hourMinute.plusMinutes(1)
            else -> hourMinute
        }
    }

    private fun sendScheduleDates(isChecked: Boolean) {
        val is24hr = DateFormat.is24HourFormat(requireContext())
        // Label text goes through toLocalTimeHourMinute with the current 12/24-hour flag, the same
        // flag formatHourMinute used to write it.
        val startTimeString = binding.dndSettingsStartTimeTextView.text.toString()
        val endTimeString = binding.dndSettingsEndTimeTextView.text.toString()
        dndViewModel.setDndSchedule(
            isChecked,
            toLocalTimeHourMinute(startTimeString, is24hr),
            toLocalTimeHourMinute(endTimeString, is24hr)
        )
    }

    /**
     * Any other BannerUiState subtype, or one with a null dnd, leaves the screen unchanged.
     */
    private val dndUiObserver = Observer<BannerUiState> { uiState ->
        (uiState as? BannerUiState.DndUiState)?.dnd?.run { fillContent(this) }
    }

    /**
     * Info events become a short snackbar, errors go to ErrorHandler with the activity, and the
     * two picker events open a dialog for that time.
     */
    private val dndEventObserver = EventObserver<DndEvents> { dndEvents ->
        when (dndEvents) {
            is DndEvents.Info -> showSnackbar(dndEvents.text)
            is DndEvents.Error -> ErrorHandler.handleError(activity, dndEvents.error)
            is DndEvents.TimePickerStartTime -> showTimePickerForStart(dndEvents.dnd)
            is DndEvents.TimePickerEndTime -> showTimePickerForEnd(dndEvents.dnd)
        }
    }

    companion object {

        const val ARG_NETWORK_EID = "NETWORK_EID"

        /**
         * The eid is stored under ARG_NETWORK_EID, the key onActivityCreated requires.
         */
        @JvmStatic
        fun newInstance(networkEid: String): DndSettingsFragment {
            val fragment = DndSettingsFragment()
            val bundle = Bundle()
            bundle.putString(ARG_NETWORK_EID, networkEid)
            fragment.arguments = bundle
            return fragment
        }
    }
}
