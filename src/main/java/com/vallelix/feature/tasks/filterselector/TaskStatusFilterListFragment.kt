/*
 * Shows a radio-button choice of task status filter, preselected from navigation arguments, and
 * hands the chosen filter back to the previous back stack entry when the user presses back.
 * Injection in onCreate supplies the factory that onViewCreated uses to get an activity-scoped
 * FragmentBridgeViewModel. The back-press hook reads the checked button only when the user leaves,
 * so a button must be checked by then. The hook is only installed if the host activity implements
 * BridgeViewModel.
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
import com.vallelix.extensions.setCompoundDrawablesRelativeTint
import com.vallelix.feature.tasks.list.TasksListFragment
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.StatusFilter
import com.vallelix.util.NetworkColors
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.ViewBindingDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentTaskStatusFilterListBinding

class TaskStatusFilterListFragment : Fragment() {

    /**
     * Set by AndroidSupportInjection in onCreate; reading it earlier throws because it is
     * lateinit.
     */
    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private val binding by ViewBindingDelegate(FragmentTaskStatusFilterListBinding::inflate)
    /**
     * Carries statusFilterEnumOrdinal, which selects the initial radio button, and collectionType,
     * which is echoed back unchanged with the result.
     */
    private val args by navArgs<TaskStatusFilterListFragmentArgs>()

    /**
     * Stays null when the activity does not implement BridgeViewModel; then no result is returned
     * on back press.
     */
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        setupViews()
    }

    private fun initViewModel() {
        val activity = requireActivity()
        // Scoped to the activity, so each fragment of that activity gets the same
        // FragmentBridgeViewModel instance.
        val viewModelProvider = ViewModelProvider(requireActivity(), viewModelsFactory)
        if (activity is BridgeViewModel) {
            fragmentBridgeViewModel = viewModelProvider.get(FragmentBridgeViewModel::class.java)
            fragmentBridgeViewModel?.let { model ->
                // Hand the chosen filter back to the previous screen when leaving via back press
                model.executeOnBackPressViaOverride(viewLifecycleOwner, findNavController(), R.id.taskStatusFilterScreen) {
                    model.setSavedStateOnPreviousBackStackEntry(
                        navController = findNavController(),
                        savedStateData = mapOf(
                            EXTRA_STATUS_FILTER to getSelectedStatusFilter(),
                            "EXTRA_TARGET_TASK_TYPE" to TasksListFragment.TasksCollectionType.valueOf(args.collectionType)
                        )
                    )
                }
            }
        }
    }

    private fun getSelectedStatusFilter(): StatusFilter {
        // Throws IllegalStateException if no button is checked; setupViews normally checks one.
        val selectedStatusFilter = when (binding.radioGroup.checkedRadioButtonId) {
            R.id.allRadioButton -> StatusFilter.ALL
            R.id.completedRadioButton -> StatusFilter.COMPLETED
            R.id.uncompletedRadioButton -> StatusFilter.UNCOMPLETED
            else -> error("No radio button is selected")
        }
        return selectedStatusFilter
    }

    private fun setupViews() {
        val primary = NetworkColors.getInstance().toolbarBgColor
        val secondary = ContextCompat.getColor(requireContext(), R.color.alto)
        binding.uncompletedRadioButton.setCompoundDrawablesRelativeTint(primary, secondary)
        binding.completedRadioButton.setCompoundDrawablesRelativeTint(primary, secondary)
        binding.allRadioButton.setCompoundDrawablesRelativeTint(primary, secondary)

        // The ordinal indexes StatusFilter in declaration order; an out-of-range value throws
        // IndexOutOfBoundsException. If no branch checks a button, getSelectedStatusFilter throws
        // on back press.
        when (StatusFilter.entries[args.statusFilterEnumOrdinal]) {
            StatusFilter.UNCOMPLETED -> binding.uncompletedRadioButton.isChecked = true
            StatusFilter.COMPLETED -> binding.completedRadioButton.isChecked = true
            StatusFilter.ALL -> binding.allRadioButton.isChecked = true
            else -> Unit // ignored
        }
    }

    companion object {
        /**
         * Key under which the selected StatusFilter is stored in the previous entry's saved state.
         */
        const val EXTRA_STATUS_FILTER = "STATUS_FILTER"
    }
}
