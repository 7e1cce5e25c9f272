/*
 * Shows two due-date filter checkboxes, pre-checks them from navigation arguments and, on back
 * press, passes the checked filters to the previous back stack entry. onViewCreated runs
 * injection, reads the toolbar color and registers the back-press callback. It then attaches the
 * listeners and only after that applies the arguments, so checks set from the arguments go through
 * the same listener. That shared listener tints each box and shows the clear button while any box
 * is checked, and onDestroy turns the back-press override for this destination off again.
 */
package com.vallelix.feature.tasks.filterselector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.vallelix.extensions.ViewUtils
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilter
import com.vallelix.util.NetworkColors
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.ViewLifecycleAwareDelegate
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentTaskDueDateFilterListBinding

class TaskDueDateFilterListFragment : Fragment() {

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private val binding by ViewBindingDelegate(FragmentTaskDueDateFilterListBinding::inflate)
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null
    private val args by navArgs<TaskDueDateFilterListFragmentArgs>()
    /**
     * Stays 0 until onViewCreated reads it, which happens before any listener can fire and use it
     * for tinting.
     */
    private var toolbarBgColor: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before initViewModel, which passes viewModelsFactory to ViewModelProvider.
        AndroidSupportInjection.inject(this)
        toolbarBgColor = NetworkColors.getInstance().toolbarBgColor
        initViewModel()
        setupViews()
        // Runs after setupViews so that checking a box from the arguments fires checkBoxListener,
        // tinting that box and revealing the clear button.
        handleArguments()
    }

    private fun handleArguments() {
        // Each element is an ordinal into DueDateFilter.entries, and an out-of-range value throws
        // IndexOutOfBoundsException. A null array leaves both boxes unchecked, and entries other
        // than DUE_IN_A_WEEK and OVERDUE are ignored.
        args.dueDateFilters?.forEach {
            when (DueDateFilter.entries[it]) {
                DueDateFilter.DUE_IN_A_WEEK -> binding.checkBoxDueWithin24Hours.isChecked = true
                DueDateFilter.OVERDUE -> binding.checkBoxOverdue.isChecked = true
                else -> Unit
            }
        }
    }

    private fun setupViews() {
        binding.checkBoxDueWithin24Hours
            .setOnCheckedChangeListener(checkBoxListener)
        binding.checkBoxOverdue
            .setOnCheckedChangeListener(checkBoxListener)
        // Unchecking the boxes fires the listener for each box that changed, which hides this
        // button again.
        binding.btnClearFilters.btnClearFilters.setOnClickListener {
            binding.checkBoxDueWithin24Hours.isChecked = false
            binding.checkBoxOverdue.isChecked = false
        }
    }

    private fun initViewModel() {
        requireActivity().let {
            ViewModelProvider(requireActivity(), viewModelsFactory).apply {
                // The bridge view model is fetched only when the host activity is a
                // BridgeViewModel; otherwise fragmentBridgeViewModel stays null and no back-press
                // callback is registered.
                if (it is BridgeViewModel) {
                    fragmentBridgeViewModel = get(FragmentBridgeViewModel::class.java)
                    fragmentBridgeViewModel?.let { bridgeViewModel ->
                        bridgeViewModel.executeOnBackPressViaOverride(
                            viewLifecycleOwner,
                            findNavController(),
                            R.id.taskDueDateFilterScreen
                        ) {
                            // dueDateFilter is read inside the callback, so the map holds the
                            // boxes as they are at back-press time, under the key DUE_DATE_FILTER.
                            bridgeViewModel.setSavedStateOnPreviousBackStackEntry(
                                findNavController(),
                                mapOf("DUE_DATE_FILTER" to dueDateFilter)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilt from the checkboxes on every read, in a fixed order: both boxes checked gives
     * [DUE_IN_A_WEEK, OVERDUE], and no box checked gives an empty list.
     */
    internal val dueDateFilter: ArrayList<DueDateFilter>
        get() =
            arrayListOf<DueDateFilter>()
                .also {
                    if (binding.checkBoxDueWithin24Hours.isChecked) {
                        it.add(DueDateFilter.DUE_IN_A_WEEK)
                    }
                    if (binding.checkBoxOverdue.isChecked) {
                        it.add(DueDateFilter.OVERDUE)
                    }
                }

    private fun shouldShowClearFilters() =
        binding.checkBoxOverdue.isChecked || binding.checkBoxDueWithin24Hours.isChecked

    override fun onDestroy() {
        // The bridge view model is scoped to the activity and outlives this fragment, so the
        // override for this destination is switched off here.
        fragmentBridgeViewModel?.overrideBackPress(R.id.taskDueDateFilterScreen, false)
        super.onDestroy()
    }

    private val checkBoxListener by ViewLifecycleAwareDelegate {
        // The checked value is ignored and visibility is recomputed from both boxes, so unchecking
        // one box while the other stays checked keeps the clear button shown.
        CompoundButton.OnCheckedChangeListener { buttonView, _ ->
            ViewUtils.setDrawableColorFilter(buttonView, toolbarBgColor)
            binding.btnClearFilters.btnClearFilters.isVisible = shouldShowClearFilters()
        }
    }
}
