/*
 * Lets the user pick a due-date filter for a task list, either a preset range from a radio group
 * or a custom start and end chosen in a Material date range picker. When the view is created, the
 * fragment gets the activity's bridge view model, tints the radio buttons and then restores the
 * choice from its navigation arguments. The custom range lives in selectedCustomDateRange, which
 * is filled from the arguments or by the picker. On back press, the checked option and the custom
 * range are made consistent and written to the previous back stack entry's saved state, along with
 * the collection type.
 */
package com.vallelix.feature.tasks.filterselector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.android.material.datepicker.MaterialDatePicker
import com.vallelix.extensions.DATE_FORMATTER_MONTH_DAY
import com.vallelix.extensions.DATE_FORMATTER_MONTH_DAY_YEAR
import com.vallelix.extensions.setCompoundDrawablesRelativeTint
import com.vallelix.extensions.setVisible
import com.vallelix.feature.tasks.list.TasksListFragment.TasksCollectionType
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilterCustom
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilterNew
import com.vallelix.usecase.StringProvider
import com.vallelix.util.NetworkColors
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentTaskDateRangeFilterBinding

class TaskDueDateFilterFragment : Fragment() {

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var stringProvider: StringProvider

    /**
     * Inflated through the delegate; onCreateView only hands back its root, so every view access
     * goes through this property.
     */
    private val binding: FragmentTaskDateRangeFilterBinding by ViewBindingDelegate(
        FragmentTaskDateRangeFilterBinding::inflate,
    )

    private val args: TaskDueDateFilterFragmentArgs by navArgs()

    /**
     * Stays null when the host activity does not implement BridgeViewModel. In that case no
     * back-press handler is registered and the selection is never passed back.
     */
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null

    /**
     * The last custom range from the arguments or the picker. It is kept while another radio
     * button is checked, so rechecking custom shows it again. It is only saved while custom is the
     * checked option.
     */
    private var selectedCustomDateRange: DueDateFilterCustom? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs here, before any view exists, so viewModelsFactory and stringProvider are
        // ready when onViewCreated uses them.
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: setupViews registers the custom button's listener before handleArguments
        // checks a button, so a restored custom selection fires that listener and shows the date
        // text view.
        initViewModel()
        setupViews()
        handleArguments(args)
    }

    private fun initViewModel() {
        // The provider is scoped to the activity, so the bridge view model is the instance the
        // previous screen also obtains from that activity.
        ViewModelProvider(requireActivity(), viewModelsFactory).let { provider ->
            if (requireActivity() is BridgeViewModel) {
                fragmentBridgeViewModel = provider.get(FragmentBridgeViewModel::class.java).also {
                    setUpSavingStateOnBack(it)
                }
            }
        }
    }

    private fun setUpSavingStateOnBack(fragmentBridgeViewModel: FragmentBridgeViewModel) {
        fragmentBridgeViewModel.executeOnBackPressViaOverride(
            viewLifecycleOwner,
            findNavController(),
            R.id.taskDueDateFilterScreenNew,
        ) {
            // Values are read when back is pressed, not when a button changes, so only the final
            // state of the screen is saved.
            val (dateFilter, customDateRange) = getAlignedValuesToSave()
            fragmentBridgeViewModel.setSavedStateOnPreviousBackStackEntry(
                findNavController(),
                mapOf(
                    EXTRA_DATE_RANGE to dateFilter,
                    EXTRA_CUSTOM_DATE_RANGE to customDateRange,
                    "EXTRA_TARGET_TASK_TYPE" to TasksCollectionType.valueOf(args.collectionType),
                ),
            )
        }
    }

    private fun getAlignedValuesToSave(): Pair<DueDateFilterNew, DueDateFilterCustom?> {
        var selectedRange: DueDateFilterNew = getSelectedRange()
        val customRange: DueDateFilterCustom? = selectedCustomDateRange

        // Example: the user checks custom but never confirms the picker, so customRange is null
        // and the result becomes (ALL, null) instead of a custom filter with no dates.
        if (selectedRange == DueDateFilterNew.CUSTOM && customRange == null) {
            selectedRange = DueDateFilterNew.ALL
        }

        // A remembered custom range is dropped when a preset is checked, e.g. NEXT_WEEK with a
        // stored range saves (NEXT_WEEK, null).
        val customDateRangeToSave = if (selectedRange == DueDateFilterNew.CUSTOM) customRange else null

        return Pair(selectedRange, customDateRangeToSave)
    }

    private fun getSelectedRange(): DueDateFilterNew =
        when (binding.radioGroup.checkedRadioButtonId) {
            R.id.allTimeRadioButton -> DueDateFilterNew.ALL
            R.id.customRadioButton -> DueDateFilterNew.CUSTOM
            R.id.nextWeekRadioButton -> DueDateFilterNew.NEXT_WEEK
            R.id.oneYearRadioButton -> DueDateFilterNew.ONE_YEAR
            R.id.sixMonthsRadioButton -> DueDateFilterNew.SIX_MONTHS
            R.id.threeMonthsRadioButton -> DueDateFilterNew.THREE_MONTHS
            else -> error("No radio button is selected")
        }

    private fun setupViews() {
        // Every button gets a two-state tint: the network's toolbar colour when checked and the
        // alto colour otherwise.
        val checkedColor = NetworkColors.getInstance().toolbarBgColor

        val uncheckedColor = ContextCompat.getColor(requireContext(), R.color.alto)

        binding.allTimeRadioButton.setCompoundDrawablesRelativeTint(
            checkedIcon = checkedColor,
            uncheckedIcon = uncheckedColor,
            stateListSize = 2,
        )

        binding.nextWeekRadioButton.setCompoundDrawablesRelativeTint(
            checkedIcon = checkedColor,
            uncheckedIcon = uncheckedColor,
            stateListSize = 2,
        )

        binding.threeMonthsRadioButton.setCompoundDrawablesRelativeTint(
            checkedIcon = checkedColor,
            uncheckedIcon = uncheckedColor,
            stateListSize = 2,
        )

        binding.sixMonthsRadioButton.setCompoundDrawablesRelativeTint(
            checkedIcon = checkedColor,
            uncheckedIcon = uncheckedColor,
            stateListSize = 2,
        )

        binding.oneYearRadioButton.setCompoundDrawablesRelativeTint(
            checkedIcon = checkedColor,
            uncheckedIcon = uncheckedColor,
            stateListSize = 2,
        )

        binding.customRadioButton.setCompoundDrawablesRelativeTint(
            checkedIcon = checkedColor,
            uncheckedIcon = uncheckedColor,
            stateListSize = 2,
        )

        // The date text view is visible only while custom is checked. Hiding it when another
        // option is checked does not clear selectedCustomDateRange.
        binding.customRadioButton.setOnCheckedChangeListener { _, isChecked: Boolean ->
            binding.customDateRangeTextView.setVisible(isChecked)
            if (isChecked) {
                // Immediately update the text with the current range, even without showing the calendar.
                binding.customDateRangeTextView.text = getFormattedStringFromDateRange(selectedCustomDateRange)
            }
        }

        // Tapping the text reopens the picker preselected with the current range, or empty if
        // there is none.
        binding.customDateRangeTextView.setOnClickListener {
            showCalendar(selectedCustomDateRange)
        }
    }

    private fun handleArguments(args: TaskDueDateFilterFragmentArgs) {
        // The argument is an ordinal into DueDateFilterNew.entries; a value outside 0 until
        // entries.size throws IndexOutOfBoundsException.
        val selectedDateFilter = DueDateFilterNew.entries[args.dueDateFilter]
        val customDateRange: DueDateFilterCustom? = args.dueDateCustomFilter?.let {
            getCustomDateRangeFromDateArray(it)
        }
        when (selectedDateFilter) {
            DueDateFilterNew.ALL -> binding.allTimeRadioButton.isChecked = true
            DueDateFilterNew.THREE_MONTHS -> binding.threeMonthsRadioButton.isChecked = true
            DueDateFilterNew.SIX_MONTHS -> binding.sixMonthsRadioButton.isChecked = true
            DueDateFilterNew.ONE_YEAR -> binding.oneYearRadioButton.isChecked = true
            DueDateFilterNew.NEXT_WEEK -> binding.nextWeekRadioButton.isChecked = true
            // Checking the button fires the listener while selectedCustomDateRange is still null,
            // so it briefly writes the select-date prompt. The next lines overwrite that text with
            // the real range and then store it.
            DueDateFilterNew.CUSTOM -> {
                binding.customRadioButton.isChecked = true
                binding.customDateRangeTextView.setVisible(true)
                binding.customDateRangeTextView.text = getFormattedStringFromDateRange(customDateRange)
                selectedCustomDateRange = customDateRange
            }
        }
    }

    private fun getCustomDateRangeFromDateArray(dates: Array<String>): DueDateFilterCustom {
        // Expects exactly [start, end]; any other size throws IllegalArgumentException, and an
        // unparsable string throws DateTimeParseException.
        require(dates.size == 2)

        // ISO_DATE_TIME needs an offset and optionally accepts a bracketed zone ID, which matches
        // the form ZonedDateTime.toString produces.
        val formatter = DateTimeFormatter.ISO_DATE_TIME
        val startDate = ZonedDateTime.parse(dates[0], formatter)
        val endDate = ZonedDateTime.parse(dates[1], formatter)

        return DueDateFilterCustom(
            startDate = startDate,
            endDate = endDate,
        )
    }

    private fun getFormattedStringFromDateRange(dueDateFilterCustom: DueDateFilterCustom?): String {
        if (dueDateFilterCustom == null) {
            return stringProvider.getStringById(R.string.TASK_SELECT_DEADLINE_DATE)
        } else {
            val currentDate = ZonedDateTime.now()
            // The year is left out only when both ends fall in the current year. A range that
            // starts this year and ends next year shows the year on both dates.
            val formatter = if (currentDate.year == dueDateFilterCustom.startDate.year &&
                currentDate.year == dueDateFilterCustom.endDate.year
            ) {
                DATE_FORMATTER_MONTH_DAY
            } else {
                DATE_FORMATTER_MONTH_DAY_YEAR
            }

            val startDate = dueDateFilterCustom.startDate.format(formatter)
            val endDate = dueDateFilterCustom.endDate.format(formatter)

            // The two formatted dates fill the placeholders of the TIME_RANGE_LABEL string in
            // order, start then end.
            return stringProvider.getStringById(
                R.string.TIME_RANGE_LABEL,
                startDate,
                endDate,
            )
        }
    }

    private fun showCalendar(dateRange: DueDateFilterCustom?) {
        // An existing range is passed to the picker as epoch milliseconds; a null selection opens
        // the picker with nothing selected.
        val dateRangePicker = MaterialDatePicker.Builder.dateRangePicker()
            .setTheme(R.style.MaterialDatePickerTheme)
            .setSelection(
                dateRange?.let {
                    androidx.core.util.Pair(
                        it.startDate.toInstant().toEpochMilli(),
                        it.endDate.toInstant().toEpochMilli(),
                    )
                },
            )
            .build()

        // Only the positive button updates the range; dismissing the picker keeps the previous
        // selectedCustomDateRange.
        dateRangePicker.addOnPositiveButtonClickListener { selection ->
            val startDate = getDateFromMilliseconds(selection.first)
            val endDate = getDateFromMilliseconds(selection.second)

            applyNewCustomSelection(startDate, endDate)
        }

        // Shown on the parent fragment manager without a tag, so each tap on the text creates and
        // shows a new picker.
        dateRangePicker.show(parentFragmentManager, null)
    }

    private fun getDateFromMilliseconds(time: Long): ZonedDateTime =
        ZonedDateTime.ofInstant(
            Instant.ofEpochMilli(time),
            ZoneId.systemDefault(),
        )

    private fun applyNewCustomSelection(
        startDate: ZonedDateTime,
        endDate: ZonedDateTime,
    ) {
        val dueDateFilterCustom = DueDateFilterCustom(
            startDate = startDate,
            endDate = endDate,
        )

        // Stored here so the back-press handler saves it. The radio group is not touched, because
        // the text view that opens the picker is only visible while custom is checked.
        selectedCustomDateRange = dueDateFilterCustom

        binding.customDateRangeTextView.text = getFormattedStringFromDateRange(dueDateFilterCustom)
    }

    companion object {
        /**
         * Map keys under which the chosen filter and custom range are placed in the previous
         * entry's saved state.
         */
        const val EXTRA_DATE_RANGE = "EXTRA_DATE_RANGE"
        const val EXTRA_CUSTOM_DATE_RANGE = "EXTRA_CUSTOM_DATE_RANGE"
    }
}
