/*
 * Hosts the tasks home. On a fresh start it adds both TasksListFragment instances to their
 * containers. Choosing a tab only toggles which container is visible, so both lists stay alive
 * across tab switches. The tab titles get their counts from a TasksViewModel scoped to the
 * activity. The binding lives from onCreateView until onDestroyView.
 */
package com.vallelix.feature.tasks.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import com.vallelix.dagger.MainDispatcher
import com.vallelix.feature.tasks.data.TaskOperation
import com.vallelix.feature.tasks.list.TasksListFragment
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.usecase.ListenForTaskUpdatesUseCase
import com.vallelix.usecase.kvi.AnalyticsWrapper
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentTasksBinding

/**
 * The tasks home (main screen destination tasksScreen): two tabs, "my tasks" and the tasks the user gave
 * others, each a [TasksListFragment], with their open-task counts. The host activity implements [TasksListener].
 */
class TasksFragment : Fragment() {

    /** What the task lists ask of the screen that hosts them. */
    interface TasksListener {
        fun openTaskDetailScreen(eid: String, type: TasksListFragment.TasksCollectionType)
        fun performTaskOperation(op: TaskOperation)
    }

    @Inject lateinit var viewModelsFactory: ViewModelProvider.Factory
    @Inject lateinit var analyticsWrapper: AnalyticsWrapper
    @Inject lateinit var listenForTaskUpdatesUseCase: ListenForTaskUpdatesUseCase
    @Inject lateinit var toggleRepository: FeatureToggleRepositoryCo

    @MainDispatcher
    @Inject
    lateinit var mainDispatcher: CoroutineDispatcher

    private var binding: FragmentTasksBinding? = null

    /**
     * Injection runs before super.onAttach so the injected fields are set before any later
     * callback uses them.
     */
    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentTasksBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The binding was set in onCreateView just before; this return only satisfies the nullable
        // type.
        val binding = binding ?: return
        // The children are added only on a fresh start. After re-creation the fragment manager
        // restores them, and adding them again would stack duplicates. commitNow makes them
        // present at once.
        if (savedInstanceState == null && childFragmentManager.fragments.isEmpty()) {
            childFragmentManager.beginTransaction()
                .add(R.id.myTasksContainer, TasksListFragment.getMyTasksInstance())
                .add(R.id.otherTasksContainer, TasksListFragment.getOthersInstance())
                .commitNow()
        }
        binding.tasksTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        // The listener fires only on a change, so the tab selected now is applied here once.
        showTab(binding.tasksTabLayout.selectedTabPosition)
        // Scoping the view model to the activity lets it outlive this view. Each state update
        // rewrites both tab titles with their counts as format arguments.
        ViewModelProvider(requireActivity(), viewModelsFactory)[TasksViewModel::class.java]
            .observeUiState(viewLifecycleOwner) { state ->
                binding.tasksTabLayout.getTabAt(0)?.text = getString(R.string.TASKS_MY_TASKS_TAB, state.myTasksCount)
                binding.tasksTabLayout.getTabAt(1)?.text = getString(R.string.TASKS_OTHER_TASKS_TAB, state.otherTasksCount)
            }
    }

    private fun showTab(position: Int) {
        // Any position other than 1, including -1 when no tab is selected, shows my tasks.
        binding?.myTasksContainer?.isVisible = position != 1
        binding?.otherTasksContainer?.isVisible = position == 1
    }

    override fun onDestroyView() {
        // The view is gone after this; dropping the reference keeps it from being held while the
        // fragment lives on.
        binding = null
        super.onDestroyView()
    }
}
