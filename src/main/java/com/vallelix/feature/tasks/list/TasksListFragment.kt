/*
 * Shows one collection of tasks, either the user's own or others', in a paged list with
 * pull-to-refresh, an empty state and, when a feature toggle is on, a row of filter chips. Task
 * list state comes from an activity-scoped TasksViewModel and is drawn by onChanged(TasksState),
 * which picks the slice for this instance's collection type. Sort and filter state comes from a
 * fragment-scoped TaskSortAndFilterViewModel and drives the chip labels and the screens that edit
 * them. Filter screens reached through navigation return their choices through the back stack
 * entry's SavedStateHandle, which is read when the view is created. Author, tag and assignee
 * pickers return their choices through activity result launchers. Row taps, checkbox toggles and
 * option menu choices go to the view model or to the host's TasksListener.
 */
package com.vallelix.feature.tasks.list

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.TaskDelegate
import com.vallelix.dagger.MainDispatcher
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.navigateSafe
import com.vallelix.extensions.sendAnalyticsEventForTaskCompletion
import com.vallelix.extensions.sendAnalyticsForTaskRemoval
import com.vallelix.extensions.setUpAnimationLoopingAtEnd
import com.vallelix.extensions.startActivityOrInform
import com.vallelix.extensions.visible
import com.vallelix.feature.groupselection.GroupSelectionActivity
import com.vallelix.feature.groupselection.GroupSelectionActivity.SelectedRecipientExtra
import com.vallelix.feature.groupselection.GroupSelectionCollectionType
import com.vallelix.feature.groupselection.groupSelectionLauncher
import com.vallelix.feature.options.message.MessageOptionsFragment
import com.vallelix.feature.tasks.data.TaskOperation
import com.vallelix.feature.tasks.data.TaskRepository
import com.vallelix.feature.tasks.data.TaskUiModel
import com.vallelix.feature.tasks.data.TaskUiModel.TaskItemUiModel
import com.vallelix.feature.tasks.data.TasksState
import com.vallelix.feature.tasks.home.TasksFragment
import com.vallelix.feature.tasks.home.TasksFragmentDirections
import com.vallelix.feature.tasks.home.TasksViewModel
import com.vallelix.feature.tasks.other.DeleteTaskConfirmationDialogFragment
import com.vallelix.feature.tasks.other.TasksFeedbackDelegate
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterState
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterViewModel
import com.vallelix.feature.tasks.tags.SelectTagsActivity
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.DividerItemDecoration
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.activities.SelectUsersActivity
import com.vallelix.ui.view.FabState
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.util.DialogUtils
import com.vallelix.util.LoadMoreListener
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.argumentOrDefault
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.ViewLifecycleAwareDelegate
import com.vallelix.viewmodel.selectusers.TaskAuthorsInfo
import dagger.android.support.AndroidSupportInjection
import java.net.URL
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentTasksListBinding

/**
 * Implements Observer<TasksState> itself so it can be passed straight to observeUiState; the
 * private onChanged overload for TaskSortAndFilterState is a separate method, chosen by argument
 * type.
 */
class TasksListFragment :
    Fragment(),
    Observer<TasksState> {

    companion object {
        @JvmField
        val FULL_TAG = TasksListFragment::class.java.name

        /**
         * Key under which a filter screen result is tagged with a collection type;
         * handleQuickFiltersResults ignores results whose tag differs from this instance's type.
         */
        const val EXTRA_TARGET_TASK_TYPE = "EXTRA_TARGET_TASK_TYPE"

        /**
         * The factory methods set the collection type after construction; a fragment built with
         * the plain constructor keeps the MY_TASKS default given to argumentOrDefault.
         */
        fun getMyTasksInstance() = TasksListFragment().apply {
            tasksCollectionType = TasksCollectionType.MY_TASKS
        }

        fun getOthersInstance() = TasksListFragment().apply {
            tasksCollectionType = TasksCollectionType.OTHER
        }
    }

    /**
     * Assigned in onAttach from the host context; reading it before attach throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var listener: TasksFragment.TasksListener

    @MainDispatcher
    @Inject
    lateinit var mainDispatcher: CoroutineDispatcher

    /**
     * Used by both the activity-scoped and the fragment-scoped view model providers in
     * initViewModels.
     */
    @Inject lateinit var viewModelsFactory: ViewModelProvider.Factory
    @Inject lateinit var featureToggleRepositoryCo: FeatureToggleRepositoryCo
    @Inject lateinit var analyticsWrapper: AnalyticsWrapper

    /**
     * Stays null unless the host activity implements BridgeViewModel; onViewCreated then skips the
     * activity configuration update through the safe call.
     */
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null

    @Inject lateinit var sharedStorageUtils: SharedStorageUtils

    private val adapter by ViewLifecycleAwareDelegate { DelegatableAdapter() }
    /**
     * Built by setupLoadMoreListener; onChanged sets its hasMore and loading flags from the
     * current page state.
     */
    private val loadMoreListener by ViewLifecycleAwareDelegate(::setupLoadMoreListener)

    /**
     * Kept so onDestroyView can dismiss the edit confirmation if it is still showing when the view
     * goes away.
     */
    private var editTaskConfirmationDialog: Dialog? = null

    /**
     * Decides which slice of TasksState is drawn, which refresh, paging and delete calls are made,
     * and which filter results are accepted.
     */
    private var tasksCollectionType by argumentOrDefault(TasksCollectionType.MY_TASKS)

    lateinit var viewModel: TasksViewModel
    private lateinit var sortAndFilterViewModel: TaskSortAndFilterViewModel

    private val binding by ViewBindingDelegate(FragmentTasksListBinding::bind)
    /**
     * Registered in onCreateView and unregistered in onDestroy.
     */
    private lateinit var selectTaskAuthorsLauncher: ActivityResultLauncher<Intent>

    /**
     * Receives the recipient chosen on the group selection screen that the assignee chip opens.
     */
    private val selectAssigneeRecipientLauncher by groupSelectionLauncher { result ->
        handleAssigneeSelectionResult(result)
    }

    private fun openFeedbackUrl(url: URL) {
        // The URL is turned into a string and parsed as a Uri for an ACTION_VIEW intent.
        requireContext().startActivityOrInform(Intent(Intent.ACTION_VIEW, Uri.parse("$url")))
    }

    /**
     * Only a RESULT_OK result with data reaches the view model, so a cancelled picker leaves the
     * author filter as it was; an OK result without the eid list extra sends an empty selection.
     */
    private fun registerAuthorsSelectorLauncher() {
        selectTaskAuthorsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let {
                    val selectedEids = it.getStringArrayListExtra("SELECTED_USERS_EIDS") ?: emptyList()
                    sortAndFilterViewModel.newAuthorSelection(selectedEids)
                }
            }
        }
    }

    /**
     * Read lazily because sharedStorageUtils is injected only in onViewCreated; the first access
     * throws a NullPointerException if no network eid is stored.
     */
    internal val networkEid by lazy { sharedStorageUtils.networkEid!! }
    /**
     * Registered as a property initializer, during construction; results other than RESULT_OK
     * return early, so cancelling the tag picker keeps the current tag filter.
     */
    private val selectTagsRecipientLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        handleNewTagSelectionResult(result)
    }

    enum class TasksCollectionType {
        MY_TASKS,
        OTHER
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement TasksFragment.TasksListener; otherwise the cast throws
        // ClassCastException while attaching.
        listener = context as TasksFragment.TasksListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Runs on every view creation, so selectTaskAuthorsLauncher holds the registration made
        // for the current view.
        registerAuthorsSelectorLauncher()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection happens here rather than in onAttach, so no injected field may be read before
        // this point, including through the lazy networkEid.
        AndroidSupportInjection.inject(this)
        NetworkColorUtils.setDefaultProgressBarColor(binding.progressBar)

        // The filter chips are shown and wired only when the redesign toggle is on; the toggle is
        // read with a blocking call on this thread.
        if (featureToggleRepositoryCo.getCombinedTogglesBlocking().taskFiltersAndTabsRedesign) {
            binding.filtersHorizontalScrollView.visible = true
            setupFilterButtons(tasksCollectionType)
        }

        binding.tasksRecyclerView.tag = tasksCollectionType
        binding.tasksRecyclerView.layoutManager = LinearLayoutManager(activity)
        binding.tasksRecyclerView.itemAnimator = DefaultItemAnimator()
        binding.tasksRecyclerView.adapter = adapter
        binding.tasksRecyclerView.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                R.id.taskContentLayout
            ).apply {
                // divider may be null, in which case no tint is applied.
                divider?.setTint(requireContext().getColorCompat(R.color.message_lines_color))
            }
        )
        binding.tasksRecyclerView.addOnScrollListener(loadMoreListener)

        // Task rows send a completion analytics event before asking the view model to update the
        // status, open details through the host listener and show the options sheet; feedback rows
        // open their links through an ACTION_VIEW intent.
        adapter.addDelegate(
            TaskDelegate(
                updateTaskStatusClickListener = { taskItem, isChecked ->
                    analyticsWrapper.sendAnalyticsEventForTaskCompletion(
                        taskDueDate = taskItem.dueDate,
                        taskType = taskItem.taskType.type,
                        isCompleted = isChecked
                    )
                    viewModel.updateTaskStatus(taskItem.eid, isCompleted = isChecked)
                },
                showTaskDetailClickListener = { taskItem ->
                    listener.openTaskDetailScreen(taskItem.eid, tasksCollectionType)
                },
                taskItemOptionsClickListener = { taskItem ->
                    showTaskOptions(taskItem)
                }
            )
        ).addDelegate(
            TasksFeedbackDelegate(
                onOpenUrl = { openFeedbackUrl(it) }
            )
        )

        // Must run before the observe and init calls below, since viewModel and
        // sortAndFilterViewModel are lateinit and are set only here.
        initViewModels()

        viewModel.observeUiState(viewLifecycleOwner, this)
        // The lambda calls the private onChanged(TaskSortAndFilterState) overload, not the
        // Observer method.
        sortAndFilterViewModel.observeUiState(viewLifecycleOwner) { onChanged(it) }
        // Filters are applied as soon as they change, for the repository collection type mapped
        // from this instance's type.
        sortAndFilterViewModel.init(isApplyFiltersImmediately = true, toSharedTaskCollectionType(tasksCollectionType))
        sortAndFilterViewModel.loadIsTagsEnabled()
        sortAndFilterViewModel.subscribeToOptions(false)

        // Sends the title and settings from getActivityConfiguration for the tasks screen id;
        // nothing happens when there is no bridge view model.
        fragmentBridgeViewModel?.updateActivityConfiguration(R.id.tasksScreen, getActivityConfiguration())

        // Each instance refreshes only its own collection.
        binding.pullToRefreshLayout.setOnRefreshListener {
            when (tasksCollectionType) {
                TasksCollectionType.MY_TASKS -> viewModel.refreshMyTasksData()
                TasksCollectionType.OTHER -> viewModel.refreshOtherTasksData()
            }
        }

        // Called only from onViewCreated, so a choice made on a filter screen is applied when this
        // view is created again after navigating back.
        handleQuickFiltersResults()
    }

    private fun handleQuickFiltersResults() {
        // Without a current back stack entry there is nothing to read.
        val handle = findNavController().currentBackStackEntry?.savedStateHandle ?: return

        val targetTaskType = handle.get<TasksCollectionType>(EXTRA_TARGET_TASK_TYPE) ?: return
        // Results tagged for the other collection type are left in place, target key included, for
        // the instance that owns them.
        if (targetTaskType != tasksCollectionType) return

        // Only the first matching branch runs; if several results were stored at once, the later
        // ones stay in the handle, but the target key is still removed below, so the next pass
        // returns early and skips them.
        when {
            handle.contains("SORT_BY") &&
                handle.contains("SORT_DIRECTION") -> {

                handleSortAndFilterResult(handle)
            }

            handle.contains("EXTRA_DATE_RANGE") &&
                handle.contains("EXTRA_CUSTOM_DATE_RANGE") -> {

                handleDueDateResult(handle)
            }

            handle.contains("STATUS_FILTER") -> {
                handleStatusFilterResult(handle)
            }
        }

        // Removing the target key makes the result a one-time delivery even if not all of its
        // value keys were consumed.
        handle.remove<TasksCollectionType>(EXTRA_TARGET_TASK_TYPE)
    }

    /**
     * A null criteria leaves every chip label as it was; each open field is read with get(uiState)
     * and acted on only when that returns a value.
     */
    private fun onChanged(uiState: TaskSortAndFilterState) {
        uiState.criteria?.let {
            updateChipSortAndOrder(it)
            updateChipDueDate(it)
            updateChipAuthors(uiState.authorsLabel)
            updateChipStatus(it)
            updateChipTags(uiState.tagsLabel)
            updateChipAssignee(uiState.assigneeLabel)
        }
        // The returned pair is split into sorting and order; both travel as ordinals, so the sort
        // screen must read them against the same enum declaration order.
        uiState.openSortAndOrderSelection.get(uiState)?.let { (sortBy, sortDirection) ->
            findNavController().navigateSafe(
                TasksFragmentDirections.actionToTaskSortScreen(
                    sortBy.ordinal,
                    sortDirection.ordinal,
                    tasksCollectionType.name
                )
            )
        }
        // The pair's second value is passed unchanged as the custom range argument.
        uiState.openDueDateFilterSelectionNew.get(uiState)?.let {
            findNavController().navigateSafe(
                TasksFragmentDirections.actionToTaskDueDateFilterScreenNew(
                    it.first.ordinal,
                    tasksCollectionType.name,
                    it.second
                )
            )
        }
        uiState.openAuthorFilterSelection.get(uiState)?.let { openAuthorFilterSelectionScreen(it) }
        uiState.openTaskStatusFilterSelection.get(uiState)?.let {
            findNavController().navigateSafe(
                TasksFragmentDirections.actionToTaskStatusFilterScreen(
                    it.ordinal,
                    tasksCollectionType.name
                )
            )
        }
        // The tag list is copied into an ArrayList for the intent; the answer comes back through
        // selectTagsRecipientLauncher.
        uiState.openTagSelection.get(uiState)?.let {
            selectTagsRecipientLauncher.launch(
                SelectTagsActivity.newIntent(
                    requireContext(),
                    ArrayList(it),
                    false
                )
            )
        }

        // Tag chip visibility follows isTagsEnabled on every state, even when criteria is null.
        binding.tagsChip.visibility = if (uiState.isTagsEnabled) View.VISIBLE else View.GONE
    }

    /**
     * The view model is called only when both values are present; both keys are removed either
     * way, so a half-written result is dropped.
     */
    private fun handleSortAndFilterResult(handle: SavedStateHandle) {
        val sortBy = handle.get<TaskSortAndFilterCriteria.Sorting>("SORT_BY")
        val sortDirection = handle.get<TaskSortAndFilterCriteria.Order>("SORT_DIRECTION")
        if (sortBy != null && sortDirection != null) {
            sortAndFilterViewModel.sortOptionsChanged(sortBy, sortDirection)
        }
        handle.remove<Any>("SORT_BY")
        handle.remove<Any>("SORT_DIRECTION")
    }

    private fun handleDueDateResult(handle: SavedStateHandle) {
        val dateRange = handle.get<TaskSortAndFilterCriteria.DueDateFilterNew>("EXTRA_DATE_RANGE")
        val customDateRange = handle.get<TaskSortAndFilterCriteria.DueDateFilterCustom>("EXTRA_CUSTOM_DATE_RANGE")
        // Nothing is applied without a preset range; a custom range is optional and passed as null
        // when absent, and the first argument is always null here.
        if (dateRange != null) {
            sortAndFilterViewModel.newDueDateFiltersSelection(null, dateRange, customDateRange)
        }
        handle.remove<Any>("EXTRA_DATE_RANGE")
        handle.remove<Any>("EXTRA_CUSTOM_DATE_RANGE")
    }

    /**
     * Same pattern as the other handlers: apply the value when present, then remove its key.
     */
    private fun handleStatusFilterResult(handle: SavedStateHandle) {
        val statusFilter = handle.get<TaskSortAndFilterCriteria.StatusFilter>("STATUS_FILTER")
        if (statusFilter != null) {
            sortAndFilterViewModel.newStatusFilterSelection(statusFilter)
        }
        handle.remove<Any>("STATUS_FILTER")
    }

    private fun handleAssigneeSelectionResult(selection: SelectedRecipientExtra) {
        // A group choice passes a null user; a user choice keeps only the first eid, or null if
        // the list is empty, and passes null group values; a multi-group choice is ignored.
        when (selection) {
            is SelectedRecipientExtra.Group -> sortAndFilterViewModel.newAssigneeSelection(null, selection.groupEid, selection.groupType)
            is SelectedRecipientExtra.User -> sortAndFilterViewModel.newAssigneeSelection(selection.userEids.firstOrNull(), null, null)
            is SelectedRecipientExtra.Groups -> {}
        }
    }

    private fun handleNewTagSelectionResult(result: ActivityResult) {
        // A missing data intent or a missing extra sends an empty list to the view model.
        val selectedTags = result.data?.getStringArrayListExtra("SELECTED_TAG_EID_LIST")
        sortAndFilterViewModel.newTagSelection(selectedTags ?: emptyList())
    }

    private fun showTaskOptions(task: TaskItemUiModel) {
        // Opens the shared message options sheet with the task type; only the edit and remove
        // choices are handled here.
        MessageOptionsFragment.newInstance(task.eid, MessageModel.Type.TASK.type).apply {
            listener = object : MessageOptionsFragment.MessageOptionsListener {
                override fun onEditTask() {
                    showEditTaskConfirmation(task)
                }

                override fun onRemoveTask() {
                    showRemoveTaskConfirmationDialog(task)
                }
            }
        }.show(childFragmentManager, MessageOptionsFragment.TAG)
    }

    override fun onResume() {
        super.onResume()
        // showEmptyView starts the animation only while resumed, so an empty view that became
        // visible earlier starts animating here.
        if (binding.emptyViewLayout.root.visible) {
            playEmptyAnimation()
        }
    }

    override fun onDestroyView() {
        // Dismissed before the view is destroyed so the dialog does not outlive the fragment's
        // view.
        editTaskConfirmationDialog?.dismiss()
        super.onDestroyView()
    }

    override fun onDestroy() {
        selectTaskAuthorsLauncher.unregister()
        super.onDestroy()
    }

    /**
     * TasksState carries both collections, and the when picks this instance's slice, so both
     * fragments can observe one activity-scoped view model.
     */
    override fun onChanged(uiState: TasksState) = with(binding) {
        val state = when (tasksCollectionType) {
            TasksCollectionType.MY_TASKS -> uiState.myTasksState
            TasksCollectionType.OTHER -> uiState.otherTasksState
        }

        pullToRefreshLayout.isRefreshing = state.isRefreshing

        // The listener gets hasMore and loading from the page state on every update.
        loadMoreListener.hasMore = !state.isLastPage
        loadMoreListener.loading = state.isLoading

        if (state.isLoading) {
            progressBar.show()
        } else {
            progressBar.hide()
        }

        // Scrolls to the top only when get(uiState) returns a value.
        state.resetScrollPosition.get(uiState)?.let { tasksRecyclerView.smoothScrollToPosition(0) }

        // While the list is empty and still loading, the content branch runs with the current
        // items, so the empty view appears only after loading ends; with areTasksEmpty true and
        // isLoading true, the progress bar shows and the empty view stays hidden.
        if (state.areTasksEmpty && !state.isLoading) {
            showEmptyView()
        } else {
            showContent(state.items)
        }
    }

    private fun initViewModels() {
        val activity = requireActivity()
        // TasksViewModel is scoped to the activity, so the MY_TASKS and OTHER instances share one
        // view model and one TasksState.
        ViewModelProvider(activity, viewModelsFactory).apply {
            if (activity is BridgeViewModel) {
                fragmentBridgeViewModel = get(FragmentBridgeViewModel::class.java)
            }
            viewModel = get(TasksViewModel::class.java)
        }
        // The sort and filter view model is scoped to this fragment, so each collection keeps its
        // own criteria.
        sortAndFilterViewModel = ViewModelProvider(this, viewModelsFactory).get(TaskSortAndFilterViewModel::class.java)
    }

    private fun showEmptyView() {
        // The diff is skipped when the adapter is already empty.
        if (adapter.items.isNotEmpty()) {
            adapter.setItemsWithDiffs(
                emptyList(),
                CommonDiffUtilCallback(adapter.items, emptyList())
            )
        }

        binding.emptyViewLayout.root.visible = true

        // Before resume, starting the animation is left to onResume.
        if (isResumed) {
            playEmptyAnimation()
        }
    }

    private fun showContent(tasks: List<TaskUiModel>) {
        // Diffing against the adapter's current items means only the rows that changed are updated
        // and animated.
        adapter.setItemsWithDiffs(
            tasks,
            CommonDiffUtilCallback(adapter.items, tasks)
        )

        binding.emptyViewLayout.root.visible = false
        stopEmptyAnimation()
    }

    private fun playEmptyAnimation() = with (binding.emptyViewLayout.emptyTasksAnimationView) {
        // Returns early if the animation is already running, so repeated empty states do not
        // restart it.
        if (isAnimating) return@with
        setUpAnimationLoopingAtEnd()
        playAnimation()
    }

    private fun stopEmptyAnimation() {
        binding.emptyViewLayout.emptyTasksAnimationView.cancelAnimation()
    }

    /**
     * Passed to the bridge view model for R.id.tasksScreen in onViewCreated; the title comes from
     * TASKS_TITLE.
     */
    private fun getActivityConfiguration(): ActivityConfiguration {
        return ActivityConfiguration(
            getString(R.string.TASKS_TITLE),
            0f,
            FabState.NONE,
            false,
            false
        )
    }

    private fun setupLoadMoreListener() =
        LoadMoreListener(adapter) {
            // The offset is the number of rows the adapter already holds; with 20 rows loaded, the
            // next fetch is called with offset 20.
            val offset = adapter.items.size
            when (tasksCollectionType) {
                TasksCollectionType.MY_TASKS -> viewModel.fetchMyTasksData(offset)
                TasksCollectionType.OTHER -> viewModel.fetchOtherTasksData(offset)
            }
        }

    private fun setupFilterButtons(tasksType: TasksCollectionType) = with(binding) {
        val sharedTaskCollectionType = toSharedTaskCollectionType(tasksType)

        // Only the others collection offers the assignee filter.
        assigneeChip.visible = tasksType == TasksCollectionType.OTHER

        // The all-filters chip works as a plain button to the full sort and filter screen, passing
        // the repository collection type's value.
        allFiltersChip.isCheckable = false
        allFiltersChip.setOnClickListener {
            findNavController().navigateSafe(
                TasksFragmentDirections.actionTasksScreenToTaskSortAndFilterScreen(
                    sharedTaskCollectionType.value
                )
            )
        }
        // These chips only ask the view model to open a screen; the navigation itself happens in
        // onChanged(TaskSortAndFilterState).
        sortAndOrderChip.setOnClickListener { sortAndFilterViewModel.openSortAndOrderSelection() }
        dueDateChip.setOnClickListener { sortAndFilterViewModel.openDueDateFilterScreen() }
        statusChip.setOnClickListener { sortAndFilterViewModel.openTaskStatusFilterScreen() }
        tagsChip.setOnClickListener { sortAndFilterViewModel.openSelectTagsScreen() }
        // The assignee picker is launched directly, with no trip through the view model, and its
        // answer arrives in handleAssigneeSelectionResult.
        assigneeChip.setOnClickListener {
            selectAssigneeRecipientLauncher.launch(
                GroupSelectionActivity.getIntent(
                    requireContext(),
                    GroupSelectionCollectionType.RecipientPickerForTasks(
                        showChooseMultiple = true,
                        title = getString(R.string.TASK_SORT_OPTION_ASSIGNEE)
                    )
                )
            )
        }
        authorChip.setOnClickListener { sortAndFilterViewModel.openAuthorFilterScreen() }
    }

    private fun openAuthorFilterSelectionScreen(selectedAuthors: List<String>) {
        // Requires no minimum number of users and keeps the current user selectable; the privilege
        // flag is true only for MY_TASKS.
        val intent = SelectUsersActivity.newIntent(
            context = requireContext(),
            networkEid = networkEid,
            selectedEids = selectedAuthors,
            numRequireUsers = 0,
            title = getString(R.string.TASK_FILTER_OPTION_CREATED_BY),
            excludeCurrentUser = false,
            taskAuthorsInfo = TaskAuthorsInfo(
                amIPrivilegedToEditTasks = tasksCollectionType == TasksCollectionType.MY_TASKS
            )
        )
        selectTaskAuthorsLauncher.launch(intent)
    }

    internal fun showEditTaskConfirmation(task: TaskItemUiModel) {
        // The builder may return null, in which case nothing is shown; the reference is kept so
        // onDestroyView can dismiss it, and confirming sends an Edit operation with the task eid
        // and type to the host.
        editTaskConfirmationDialog = DialogUtils.buildEditTaskConfirmationDialog(requireContext()) {
            listener.performTaskOperation(
                TaskOperation.Edit(
                    eid = task.eid,
                    taskType = task.taskType.type
                )
            )
        }.also { it?.show() }
    }

    internal fun showRemoveTaskConfirmationDialog(task: TaskItemUiModel) {
        DeleteTaskConfirmationDialogFragment.newInstance(
            isCreatedByActiveUser = task.isCreatedByActiveUser,
            authorName = task.authorName,
            isMultipleRecipientsForGroupTask = task.isMultipleRecipientsForGroupTask
        ).apply {
            // On confirmation, the removal analytics event is sent first, then the delete call for
            // this instance's collection.
            listener = {
                analyticsWrapper.sendAnalyticsForTaskRemoval(task.taskType.type)
                when (tasksCollectionType) {
                    TasksCollectionType.MY_TASKS -> viewModel.deleteMyTask(task.eid)
                    TasksCollectionType.OTHER -> viewModel.deleteOtherTask(task.eid)
                }
            }
        }.show(childFragmentManager, DeleteTaskConfirmationDialogFragment.TAG)
    }

    private fun updateChipSortAndOrder(criteria: TaskSortAndFilterCriteria) {
        // These when expressions have no else branch, so adding an Order or Sorting constant fails
        // compilation until a drawable and a label are mapped for it.
        val iconResId = when(criteria.order) {
            TaskSortAndFilterCriteria.Order.ASCENDING -> R.drawable.ic_sort_ascending
            TaskSortAndFilterCriteria.Order.DESCENDING -> R.drawable.ic_sort_descending
        }
        val textResId = when (criteria.sortBy) {
            TaskSortAndFilterCriteria.Sorting.DUE_DATE -> R.string.TASK_SORT_OPTION_DUE_DATE
            TaskSortAndFilterCriteria.Sorting.CREATION_DATE -> R.string.TASK_SORT_OPTION_CREATION_DATE
            TaskSortAndFilterCriteria.Sorting.TASK_NAME -> R.string.TASK_SORT_OPTION_TASK_NAME
        }
        binding.sortAndOrderChip.setChipIconResource(iconResId)
        binding.sortAndOrderChip.text = getString(textResId)
    }

    private fun updateChipDueDate(criteria: TaskSortAndFilterCriteria) {
        // The label is the due date title, a space, then the range name, e.g. for ALL the due date
        // string followed by the all-time string.
        binding.dueDateChip.text = getString(R.string.TASK_DETAIL_DUE_DATE) + " " + getString(
            when (criteria.filters.dueDateFilter) {
                TaskSortAndFilterCriteria.DueDateFilterNew.ALL -> R.string.TASK_FILTER_DATE_RANGE_ALL_TIME
                TaskSortAndFilterCriteria.DueDateFilterNew.NEXT_WEEK -> R.string.TASK_FILTER_DATE_RANGE_1_WEEK_FUTURE
                TaskSortAndFilterCriteria.DueDateFilterNew.THREE_MONTHS -> R.string.TASK_FILTER_DATE_RANGE_3_MONTHS
                TaskSortAndFilterCriteria.DueDateFilterNew.SIX_MONTHS -> R.string.TASK_FILTER_DATE_RANGE_6_MONTHS
                TaskSortAndFilterCriteria.DueDateFilterNew.ONE_YEAR -> R.string.TASK_FILTER_DATE_RANGE_1_YEAR
                TaskSortAndFilterCriteria.DueDateFilterNew.CUSTOM -> R.string.LABEL_CUSTOM
            }
        )
    }

    private fun updateChipAuthors(authorsLabel: String) {
        binding.authorChip.text = authorsLabel
    }

    private fun updateChipStatus(criteria: TaskSortAndFilterCriteria) {
        // UNCOMPLETED is labelled with the open status string.
        binding.statusChip.text = getString(
            when (criteria.filters.statusFilter) {
                TaskSortAndFilterCriteria.StatusFilter.ALL -> R.string.TASK_FILTER_STATUS_ALL
                TaskSortAndFilterCriteria.StatusFilter.UNCOMPLETED -> R.string.TASK_FILTER_STATUS_OPEN
                TaskSortAndFilterCriteria.StatusFilter.COMPLETED -> R.string.TASK_FILTER_STATUS_COMPLETED
            }
        )
    }

    private fun updateChipTags(tagsLabel: String) {
        binding.tagsChip.text = tagsLabel
    }

    private fun updateChipAssignee(assigneeLabel: String) {
        binding.assigneeChip.text = assigneeLabel
    }

    /**
     * Maps this fragment's enum to the repository's; OTHER becomes OTHER_TASKS.
     */
    private fun toSharedTaskCollectionType(tasksType: TasksCollectionType): TaskRepository.TasksCollectionType {
        return when (tasksType) {
            TasksCollectionType.MY_TASKS -> TaskRepository.TasksCollectionType.MY_TASKS
            TasksCollectionType.OTHER -> TaskRepository.TasksCollectionType.OTHER_TASKS
        }
    }
}
