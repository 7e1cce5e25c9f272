/*
 * Lets the user choose a sort field and a sort direction with two radio groups, preselected from
 * ordinals in the navigation arguments. Injection runs in onCreate, so the factory is ready when
 * onViewCreated builds the activity-scoped bridge view model and registers a back-press callback.
 * When that callback runs, it reads both groups and hands the chosen field and direction, plus the
 * collection type from the arguments, to the previous back stack entry. Both getters throw if
 * their group has nothing checked, so each group needs a checked button by the time the callback
 * runs.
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
import com.vallelix.extensions.ViewUtils
import com.vallelix.feature.tasks.list.TasksListFragment
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.Order
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.Sorting
import com.vallelix.util.NetworkColors
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentTaskSortByFilterBinding

class TaskSortFragment : Fragment() {

    private val binding by ViewBindingDelegate(FragmentTaskSortByFilterBinding::inflate)
    private val args by navArgs<TaskSortFragmentArgs>()

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onViewCreated, where initViewModel passes viewModelsFactory to
        // ViewModelProvider.
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        setupViews()
    }

    private fun initViewModel() {
        requireActivity().let {
            ViewModelProvider(requireActivity(), viewModelsFactory).apply {
                // Only a BridgeViewModel host gets the back-press callback; for any other activity
                // fragmentBridgeViewModel stays null.
                if (it is BridgeViewModel) {
                    fragmentBridgeViewModel = get(
                        FragmentBridgeViewModel::class.java
                    )
                    fragmentBridgeViewModel?.let { bridgeViewModel ->
                        setUpSavingStateOnBack(bridgeViewModel)
                    }
                }
            }
        }
    }

    private fun setUpSavingStateOnBack(bridgeViewModel: FragmentBridgeViewModel) {
        bridgeViewModel.executeOnBackPressViaOverride(
            viewLifecycleOwner,
            findNavController(), R.id.taskSortScreen
        ) {
            // The map is built when the callback runs, so it reflects the current radio selection.
            // valueOf throws IllegalArgumentException if args.collectionType does not name a
            // TasksCollectionType constant.
            bridgeViewModel.setSavedStateOnPreviousBackStackEntry(
                findNavController(),
                mapOf(
                    EXTRA_SORT_BY to selectedSortBy,
                    EXTRA_SORT_DIRECTION to getSelectedSortingDirection(),
                    "EXTRA_TARGET_TASK_TYPE" to TasksListFragment.TasksCollectionType.valueOf(args.collectionType)
                )
            )
        }
    }

    /**
     * Maps the checked button of radioGrpSortBy to a Sorting value. checkedRadioButtonId is -1
     * when nothing is checked, which falls to the else branch and throws IllegalStateException.
     */
    private val selectedSortBy: Sorting
        get() =
            when (binding.radioGrpSortBy.checkedRadioButtonId) {
                R.id.radioSortByTaskName -> Sorting.TASK_NAME
                R.id.radioSortByDueDate -> Sorting.DUE_DATE
                R.id.radioSortByCreationDate -> Sorting.CREATION_DATE
                else -> throw IllegalStateException("No radio button is selected")
            }

    /**
     * The same mapping for the direction group: with radioSortDescending checked, this returns
     * Order.DESCENDING, and with nothing checked it throws.
     */
    private fun getSelectedSortingDirection(): Order =
        when (binding.radioGrpSortOrder.checkedRadioButtonId) {
            R.id.radioSortAscending -> Order.ASCENDING
            R.id.radioSortDescending -> Order.DESCENDING
            else -> throw IllegalStateException("No radio button is selected")
        }

    private fun setupViews() {
        val toolbarBgColor = NetworkColors.getInstance().toolbarBgColor
        // All five radio buttons get the same pair of colors, the network toolbar color and alto,
        // passed to ViewUtils together with the fixed argument 2.
        val checkedColor = ContextCompat.getColor(requireContext(), R.color.alto)
        binding.radioSortByTaskName.apply {
            ViewUtils.setCompoundDrawablesRelativeTint(
                this,
                toolbarBgColor,
                checkedColor,
                2
            )
        }
        binding.radioSortByCreationDate.apply {
            ViewUtils.setCompoundDrawablesRelativeTint(
                this,
                toolbarBgColor,
                checkedColor,
                2
            )
        }
        binding.radioSortByDueDate.apply {
            ViewUtils.setCompoundDrawablesRelativeTint(
                this,
                toolbarBgColor,
                checkedColor,
                2
            )
        }
        binding.radioSortDescending.apply {
            ViewUtils.setCompoundDrawablesRelativeTint(
                this,
                toolbarBgColor,
                checkedColor,
                2
            )
        }
        binding.radioSortAscending.apply {
            ViewUtils.setCompoundDrawablesRelativeTint(
                this,
                toolbarBgColor,
                checkedColor,
                2
            )
        }
        // The argument is an ordinal into Sorting.entries, and an out-of-range value throws
        // IndexOutOfBoundsException. Checking a button inside its RadioGroup unchecks the others,
        // so at most one sort field ends up selected.
        when (Sorting.entries[args.sortByEnumOrdinal]) {
            Sorting.DUE_DATE -> binding.radioSortByDueDate.isChecked = true
            Sorting.CREATION_DATE -> binding.radioSortByCreationDate.isChecked = true
            Sorting.TASK_NAME -> binding.radioSortByTaskName.isChecked = true
            else -> Unit
        }
        // The same applies to the direction: an ordinal that resolves to Order.ASCENDING checks
        // radioSortAscending and leaves radioSortDescending unchecked.
        when (Order.entries[args.sortDirectionEnumOrdinal]) {
            Order.ASCENDING -> binding.radioSortAscending.isChecked = true
            Order.DESCENDING -> binding.radioSortDescending.isChecked = true
            else -> Unit
        }
    }

    companion object {
        /**
         * Keys of the saved-state map written in setUpSavingStateOnBack, next to the literal key
         * EXTRA_TARGET_TASK_TYPE; whatever reads that map has to use the same strings.
         */
        const val EXTRA_SORT_BY = "SORT_BY"
        const val EXTRA_SORT_DIRECTION = "SORT_DIRECTION"
    }
}
