/*
 * Shows the task sort and filter options and keeps them in sync with TaskSortAndFilterViewModel,
 * which holds a draft of the criteria until the user confirms. onViewCreated injects dependencies,
 * reads feature toggles and the collection type, then creates the view models and loads the draft.
 * It then applies results left by nav destinations and wires the views. Every state emission
 * arrives in onChanged, which redraws radios, switches and badges and starts any pending
 * navigation or activity launch. Activity results come back through the registered launchers and
 * are forwarded to the view model. The Done menu item saves the draft, and a successful save logs
 * analytics and navigates up.
 */
package com.vallelix.feature.tasks.sorting

import android.app.Activity.RESULT_OK
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.vallelix.dagger.MainDispatcher
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.navigateSafe
import com.vallelix.extensions.toInt
import com.vallelix.extensions.ViewUtils
import com.vallelix.feature.groupselection.GroupSelectionActivity
import com.vallelix.feature.groupselection.GroupSelectionCollectionType
import com.vallelix.feature.groupselection.groupSelectionLauncher
import com.vallelix.feature.tasks.data.TaskRepository
import com.vallelix.feature.tasks.list.TasksListFragment
import com.vallelix.feature.tasks.list.fromSharedTaskCollectionType
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.AssigneeFilterType
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilter
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilterCustom
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilterNew
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.Filters
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.Order
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.Sorting
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.StatusFilter
import com.vallelix.feature.tasks.tags.SelectTagsActivity
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.ui.activities.SelectUsersActivity
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.NetworkColors
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.ViewLifecycleAwareDelegate
import com.vallelix.viewmodel.selectusers.TaskAuthorsInfo
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.FragmentTaskSortFilterOptionsBinding

/**
 * The fragment is itself the Observer passed to observeUiState in initViewModels, so each state
 * emission is delivered to onChanged.
 */
class TaskSortFilterOptionsFragment : Fragment(), Observer<TaskSortAndFilterState> {
    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @MainDispatcher
    @Inject
    lateinit var mainDispatcher: CoroutineDispatcher

    @Inject
    lateinit var featureToggleRepositoryCo: FeatureToggleRepositoryCo

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var analyticsWrapper: AnalyticsWrapper

    /**
     * The launcher is created at construction time, because registerForActivityResult must be
     * called before the fragment reaches STARTED. Any result other than RESULT_OK is ignored.
     */
    private val selectTagsRecipientLauncher = registerForActivityResult(
        StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        handleNewTagSelectionResult(result)
    }

    /**
     * The delegate passes only the parsed recipient to handleAssigneeSelectionResult.
     */
    private val selectAssigneeRecipientLauncher by groupSelectionLauncher { handleAssigneeSelectionResult(it) }

    private val selectTaskAuthorsLauncher = registerForActivityResult(
        StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        handleNewAuthorSelectionResult(result)
    }

    /**
     * These accessors are getters rather than stored values, so each access goes through the
     * current binding delegate instead of holding on to an earlier view.
     */
    private val binding by ViewBindingDelegate(FragmentTaskSortFilterOptionsBinding::inflate)
    private val tagsBinding get() = binding.filterOptionTag
    private val dueDateBinding get() = binding.filterOptionDueDate
    private val assigneeBinding get() = binding.filterOptionAssignee
    private val authorBinding get() = binding.filterOptionAuthor
    private val statusBinding get() = binding.filterOptionStatus

    private val args by navArgs<TaskSortFilterOptionsFragmentArgs>()

    private lateinit var viewModel: TaskSortAndFilterViewModel
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null

    /**
     * Both flags stay null until onViewCreated reads the toggles. Checks written as "== true"
     * treat null as off.
     */
    private var isTaskCompletedFilterEnabled: Boolean? = null
    private var isRedesignEnabled: Boolean? = null

    /**
     * This is set only when shared storage has a network eid. It is read when the author picker is
     * opened.
     */
    private lateinit var networkEid: String

    /**
     * This is parsed from the navigation argument. An unknown value makes error() throw
     * IllegalStateException in onViewCreated.
     */
    lateinit var collectionType: TaskRepository.TasksCollectionType

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection must happen before any injected field is touched, and
        // featureToggleRepositoryCo is read on the very next lines.
        AndroidSupportInjection.inject(this)
        setHasOptionsMenu(true)

        // The toggles are read once per onViewCreated, and the stored flags drive both setupViews
        // and onChanged.
        val combinedFeatureToggles = featureToggleRepositoryCo.getCombinedTogglesBlocking()
        isTaskCompletedFilterEnabled = combinedFeatureToggles.taskCompletedFilter
        isRedesignEnabled = combinedFeatureToggles.taskFiltersAndTabsRedesign

        collectionType = TaskRepository.TasksCollectionType.fromValue(args.collectionType)
            ?: error("Invalid collection type")

        // This must come before the viewModel calls below, because viewModel is lateinit and is
        // assigned in initViewModels.
        initViewModels()

        sharedStorageUtils.networkEid?.let {
            networkEid = it
        } ?: run {
            findNavController().popBackStack()
        }

        viewModel.init(false, collectionType)
        viewModel.loadIsTagsEnabled()

        // The draft is loaded before the due date and status results are applied, so those results
        // modify the loaded draft.
        viewModel.loadDraftOptions()
        viewModel.subscribeToOptions(isForSortingAndFiltering = true)
        // Returning from a nav destination recreates this fragment's view, so onViewCreated runs
        // again and picks up the values the destination left in savedStateHandle.
        handleDueDateResult()
        handleStatusFilterResult()

        // This runs last because it depends on the toggle flags and collectionType set above.
        setupViews()
    }

    /**
     * Redraws every control from criteria when criteria is present. Each get(uiState) below yields
     * either null or a pending action, and only non-null values navigate, launch or report an
     * error.
     */
    override fun onChanged(uiState: TaskSortAndFilterState) {
        uiState.criteria?.let { criteria ->
            setSortBySelection(criteria.sortBy)
            setSortingOrderSelection(criteria.order)
            binding.switchShowCompletedTasks.isChecked = criteria.filters.showCompletedTasks
            binding.switchAssignedByMe.isChecked = criteria.filters.showAssignedByMe

            // The argument is simply the list size, so an empty list gives 0 and shows the "show
            // all" label.
            updateTagsText(
                if (criteria.filters.tagEidList.size > 0) {
                    criteria.filters.tagEidList.size
                } else {
                    0
                }
            )
            // With the redesign on, the badge counts at most 1: a due date filter other than ALL
            // gives 1, and ALL gives 0, which hides the badge. Without it, both legacy filters
            // selected give the count 2.
            updateDueDateBadge(
                if (isRedesignEnabled == true) {
                    (criteria.filters.dueDateFilter != DueDateFilterNew.ALL).toInt()
                } else {
                    criteria.filters.dueDateFilters.size
                }
            )
            updateAssigneeBadge(criteria.filters.assigneeFilterList.size)
            updateAuthorBadge(criteria.filters.authorsEidsList)
            updateStatusBadge(criteria.filters.statusFilter)
        }

        // The eids are copied into a new ArrayList for the intent.
        uiState.openTagSelection.get(uiState)?.let { eids ->
            selectTagsRecipientLauncher.launch(
                SelectTagsActivity.newIntent(
                    requireContext(),
                    ArrayList(eids),
                    true
                )
            )
        }

        // The legacy screen receives the selected filters as an array of enum ordinals.
        uiState.openDueDateFilterSelection.get(uiState)?.let { filterSelection ->
            findNavController().navigateSafe(
                TaskSortFilterOptionsFragmentDirections.actionToTaskDueDateFilterScreen(
                    dueDateFiltersIndexArray = filterSelection.map { it.ordinal }.toIntArray()
                )
            )
        }

        // The pair carries the selected DueDateFilterNew as its first element, sent as an ordinal,
        // and an eid list as its second element.
        uiState.openDueDateFilterSelectionNew.get(uiState)?.let { filterSelection ->
            findNavController().navigateSafe(
                TaskSortFilterOptionsFragmentDirections.actionToTaskDueDateFilterScreenNew(
                    ddfnIndex = filterSelection.first.ordinal,
                    collectionType = collectionType.fromSharedTaskCollectionType().name,
                    eids = filterSelection.second
                )
            )
        }

        uiState.openAuthorFilterSelection.get(uiState)?.let { openAuthorFilterSelectionScreen(it) }

        uiState.openTaskStatusFilterSelection.get(uiState)?.let {
            findNavController().navigateSafe(
                TaskSortFilterOptionsFragmentDirections.actionToTaskStatusFilterScreen(
                    statusFilterIndex = it.ordinal,
                    collectionType = collectionType.fromSharedTaskCollectionType().name
                )
            )
        }

        // btnClearFilters is an included layout, so the button is reached through its own binding.
        val clearFiltersButton = binding.btnClearFilters.btnClearFilters
        clearFiltersButton.visibility = if (uiState.showClearFiltersButton) View.VISIBLE else View.GONE

        val isTagsEnabled = uiState.isTagsEnabled
        tagsBinding.root.visibility =
            if (isTagsEnabled) {
                View.VISIBLE
            } else {
                View.GONE
            }

        uiState.error.get(uiState)?.let { throwable ->
            ErrorHandler.handleError(requireActivity(), throwable)
        }

        // This fires after saveDraftOptions, triggered by the Done item, completes. It logs the
        // applied criteria and then leaves the screen.
        uiState.saveSuccessful.get(uiState)?.let { criteria ->
            logApplySortingEvent(criteria.order, criteria.sortBy, criteria.filters)
            findNavController().navigateUp()
        }
    }

    /**
     * Opens the user picker with the current author selection. numRequireUsers = 0 allows
     * confirming an empty selection. External users are offered only when the shared collection
     * type maps to MY_TASKS.
     */
    private fun openAuthorFilterSelectionScreen(preselectedUsersEids: List<String>) {
        val intent = SelectUsersActivity.newIntent(
            context = requireContext(),
            networkEid = networkEid,
            selectedEids = preselectedUsersEids,
            numRequireUsers = 0,
            title = getString(R.string.TASK_FILTER_OPTION_CREATED_BY),
            excludeCurrentUser = false,
            taskAuthorsInfo = TaskAuthorsInfo(
                isExternalUserEnabled = collectionType.fromSharedTaskCollectionType() ==
                    TasksListFragment.TasksCollectionType.MY_TASKS
            )
        )
        selectTaskAuthorsLauncher.launch(intent)
    }

    /**
     * Applies network colours and wires every click and change listener. The visibility of the
     * status, author, assignee and "assigned by me" rows depends on the toggle flags read in
     * onViewCreated.
     */
    private fun setupViews() {
        val accentColor: Int = NetworkColors.getInstance().getToolbarBgColor()
        val greyColor: Int = ContextCompat.getColor(requireContext(), R.color.alto)
        val whiteColor: Int = ContextCompat.getColor(requireContext(), R.color.white)
        // An alpha of 80 out of 255 leaves the accent at about 31% opacity. This tint is passed
        // for the switch tracks.
        val transparencyColor = ColorUtils.setAlphaComponent(accentColor, 80)

        ViewUtils.setCompoundDrawablesRelativeTint(binding.radioSortByDueDate, accentColor, greyColor, 2)
        ViewUtils.setCompoundDrawablesRelativeTint(binding.radioSortByTaskName, accentColor, greyColor, 2)
        ViewUtils.setCompoundDrawablesRelativeTint(binding.radioSortDescending, accentColor, greyColor, 2)
        ViewUtils.setCompoundDrawablesRelativeTint(binding.radioSortAscending, accentColor, greyColor, 2)

        ViewUtils.setCompoundButtonTintList(
            binding.switchShowCompletedTasks,
            accentColor,
            whiteColor,
            transparencyColor,
            greyColor
        )

        ViewUtils.setCompoundButtonTintList(
            binding.switchAssignedByMe,
            accentColor,
            whiteColor,
            transparencyColor,
            greyColor
        )

        // The order listener is detached while a default order is forced, so that forced change
        // does not call saveSortOptions a second time. Creation date defaults to descending, and
        // other sorts default to ascending. The order listener is attached only here, so order
        // changes are saved only after this group has fired at least once.
        binding.radioGrpSortBy.setOnCheckedChangeListener { _, checkedId ->
            binding.radioGrpSortOrder.setOnCheckedChangeListener(null)

            if (checkedId == R.id.radioSortByCreationDate) {
                binding.radioSortDescending.isChecked = true
            } else {
                binding.radioSortAscending.isChecked = true
            }

            binding.radioGrpSortOrder.setOnCheckedChangeListener(groupSortOrderListener)

            saveSortOptions()
        }

        // With the task completed filter toggle on, the status row replaces the "show completed"
        // switch and its divider. With it off, the reverse applies.
        if (isTaskCompletedFilterEnabled == true) {
            binding.dividerShowCompleted.root.isVisible = false
            binding.containerShowCompletedTasks.isVisible = false
            statusBinding.root.isVisible = true
        } else {
            binding.dividerShowCompleted.root.isVisible = true
            binding.containerShowCompletedTasks.isVisible = true
            statusBinding.root.isVisible = false
        }

        authorBinding.root.isVisible = isRedesignEnabled == true
        authorBinding.textView.setText(R.string.TASK_FILTER_OPTION_CREATED_BY)
        authorBinding.root.setOnClickListener {
            viewModel.openAuthorFilterScreen()
        }

        statusBinding.textView.setText(R.string.TASK_FILTER_STATUS_TITLE)
        statusBinding.root.setOnClickListener {
            viewModel.openTaskStatusFilterScreen()
        }

        tagsBinding.root.setOnClickListener {
            viewModel.openSelectTagsScreen()
        }

        dueDateBinding.textView.setText(R.string.TASK_SORT_OPTION_DUE_DATE)
        dueDateBinding.root.setOnClickListener {
            viewModel.openDueDateFilterScreen()
        }

        // The assignee row appears only for OTHER_TASKS and only with the redesign on.
        val isAssigneeEnabled = collectionType == TaskRepository.TasksCollectionType.OTHER_TASKS
        ViewUtils.setVisible(assigneeBinding.root, isRedesignEnabled == true && isAssigneeEnabled)

        assigneeBinding.textView.setText(R.string.TASK_SORT_OPTION_ASSIGNEE)

        // The picker is single select, so a User result carries at most one eid that is used.
        assigneeBinding.root.setOnClickListener {
            selectAssigneeRecipientLauncher.launch(
                GroupSelectionActivity.getIntent(
                    requireContext(),
                    GroupSelectionCollectionType.RecipientPickerForTasks(
                        singleSelect = true,
                        title = getString(R.string.TITLE_FILTER_BY)
                    )
                )
            )
        }

        binding.switchShowCompletedTasks.setOnCheckedChangeListener { _, isChecked ->
            viewModel.showOrHideCompletedTasks(isChecked)
        }

        binding.btnClearFilters.btnClearFilters.setOnClickListener {
            viewModel.clearDraftFilters()
            analyticsWrapper.logEvent(Event.SimpleEvent(eventName = "[TF] Clear Filters"))
        }

        // These checks compare with false, so the "assigned by me" row appears only when the
        // redesign toggle was read as off.
        ViewUtils.setVisible(binding.containerAssignedByMe, isRedesignEnabled == false)
        ViewUtils.setVisible(binding.dividerAssignedByMe.root, isRedesignEnabled == false)
        binding.switchAssignedByMe.setOnCheckedChangeListener { _, isChecked ->
            viewModel.showAssignedByMe(showAssignedByMe = isChecked)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.check_menu, menu)
    }

    /**
     * Saving is asynchronous in effect: the fragment leaves only when saveSuccessful arrives in
     * onChanged.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.actionDone) {
            viewModel.saveDraftOptions()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The bridge view model is scoped to the activity and exists only when the activity is a
     * BridgeViewModel. Its back press hook logs a cancel event, with taskSortAndFilterScreen
     * passed as the excluded id. The screen's own view model is scoped to this fragment and is
     * observed with the view lifecycle.
     */
    private fun initViewModels() {
        val activity = requireActivity()
        // Despite its name, this is an activity-scoped ViewModelProvider, not a factory.
        val factory = ViewModelProvider(requireActivity(), viewModelsFactory)
        if (activity is BridgeViewModel) {
            fragmentBridgeViewModel = factory.get(FragmentBridgeViewModel::class.java)
            fragmentBridgeViewModel?.executeOnBackPressViaOverride(
                viewLifecycleOwner = viewLifecycleOwner,
                navController = findNavController(),
                excludingFragmentId = R.id.taskSortAndFilterScreen,
                onBackPressAction = ::logCancelSortingEvent
            )
        }

        viewModel = ViewModelProvider(this, viewModelsFactory)
            .get(TaskSortAndFilterViewModel::class.java)
        viewModel.observeUiState(viewLifecycleOwner, this)
    }

    /**
     * A missing result extra is passed on as an empty list.
     */
    private fun handleNewTagSelectionResult(result: ActivityResult) {
        val newSelectedEids = result.data?.getStringArrayListExtra("SELECTED_TAG_EID_LIST") ?: emptyList()

        viewModel.newTagSelection(newSelectedEids)
    }

    /**
     * User takes only the first eid, and Group passes its eid and type. Each call sets exactly one
     * of user or group and nulls the other. A Groups result changes nothing.
     */
    private fun handleAssigneeSelectionResult(extra: GroupSelectionActivity.SelectedRecipientExtra) {
        when (extra) {
            is GroupSelectionActivity.SelectedRecipientExtra.User -> {
                viewModel.newAssigneeSelection(
                    selectedUserEid = extra.userEids.firstOrNull(),
                    selectedGroupEid = null,
                    selectedGroupType = null
                )
            }
            is GroupSelectionActivity.SelectedRecipientExtra.Group -> {
                viewModel.newAssigneeSelection(
                    selectedUserEid = null,
                    selectedGroupEid = extra.groupEid,
                    selectedGroupType = extra.groupType
                )
            }
            is GroupSelectionActivity.SelectedRecipientExtra.Groups -> {
                // do nothing
            }
        }
    }

    /**
     * Reads the legacy filter list, the new range and the custom range. They are applied only if
     * the legacy list or the new range is present, and the custom range is passed along even when
     * null. All three keys are then removed regardless, so a later view recreation does not apply
     * them again. The cast warning comes from reading a generic ArrayList.
     */
    @Suppress("UNCHECKED_CAST")
    private fun handleDueDateResult() {
        findNavController().currentBackStackEntry?.savedStateHandle?.run {
            val filters =
                get<ArrayList<DueDateFilter>>("DUE_DATE_FILTER")
            val selectedRange = get<DueDateFilterNew>("EXTRA_DATE_RANGE")
            val customDateRange = get<DueDateFilterCustom>("EXTRA_CUSTOM_DATE_RANGE")
            if (filters != null || selectedRange != null) {
                viewModel.newDueDateFiltersSelection(filters, selectedRange, customDateRange)
            }

            remove<Any>("DUE_DATE_FILTER")
            remove<Any>("EXTRA_DATE_RANGE")
            remove<Any>("EXTRA_CUSTOM_DATE_RANGE")
        }
    }

    /**
     * A result without data is ignored. A missing extra is passed on as an empty list, which the
     * view model receives as an empty author selection.
     */
    private fun handleNewAuthorSelectionResult(result: ActivityResult) {
        result.data?.let { data ->
            val newSelectedUsersEids = data.getStringArrayListExtra("SELECTED_USERS_EIDS") ?: emptyList()

            viewModel.newAuthorSelection(newSelectedUsersEids)
        }
    }

    /**
     * The status result is logged with a readable label, applied to the draft, and then removed.
     * The key is removed only when present, because otherwise nothing was left.
     */
    private fun handleStatusFilterResult() {
        findNavController().currentBackStackEntry?.savedStateHandle?.run {
            val status = get<StatusFilter>("STATUS_FILTER")
            if (status != null) {
                val statusString = when (status) {
                    StatusFilter.UNCOMPLETED -> "Incomplete only"
                    StatusFilter.COMPLETED -> "Completed only"
                    StatusFilter.ALL -> "All"
                }

                analyticsWrapper.logEvent(
                    event = Event.SimpleEvent(
                        eventName = "[TF] Apply Status",
                        eventProperties = mapOf(
                            "Status selection" to statusString
                        )
                    )
                )

                viewModel.newStatusFilterSelection(status)

                remove<Any>("STATUS_FILTER")
            }
        }
    }

    /**
     * Reads both radio groups and sends them together, so sort and order always reach the view
     * model as a pair.
     */
    private fun saveSortOptions() {
        viewModel.sortOptionsChanged(getSortBySelection(), getSortOrderSelection())
    }

    /**
     * checkedRadioButtonId is -1 when no button is checked, which falls into the else branch and
     * throws.
     */
    private fun getSortBySelection() = when (binding.radioGrpSortBy.checkedRadioButtonId) {
        R.id.radioSortByCreationDate -> Sorting.CREATION_DATE
        R.id.radioSortByDueDate -> Sorting.DUE_DATE
        R.id.radioSortByTaskName -> Sorting.TASK_NAME
        else -> throw IllegalStateException("Unknown sortBy id!")
    }

    private fun getSortOrderSelection() = when (binding.radioGrpSortOrder.checkedRadioButtonId) {
        R.id.radioSortAscending -> Order.ASCENDING
        R.id.radioSortDescending -> Order.DESCENDING
        else -> throw IllegalStateException("Unknown sortOrder id!")
    }

    /**
     * Checking a radio here fires the radioGrpSortBy listener when the selection actually changes,
     * which forces a default order and saves. setSortingOrderSelection, called after this in
     * onChanged, then restores the criteria's order.
     */
    private fun setSortBySelection(sortBy: Sorting) {
        when (sortBy) {
            Sorting.CREATION_DATE -> binding.radioSortByCreationDate.isChecked = true
            Sorting.DUE_DATE -> binding.radioSortByDueDate.isChecked = true
            Sorting.TASK_NAME -> binding.radioSortByTaskName.isChecked = true
        }
    }

    private fun setSortingOrderSelection(order: Order) {
        when (order) {
            Order.ASCENDING -> binding.radioSortAscending.isChecked = true
            Order.DESCENDING -> binding.radioSortDescending.isChecked = true
        }
    }

    /**
     * The assignee badge is a plain dot: it has no letters and appears whenever any assignee
     * filter exists.
     */
    private fun updateAssigneeBadge(count: Int) {
        ViewUtils.setVisible(assigneeBinding.badge, count > 0)
        assigneeBinding.badge.setLetters("")
        assigneeBinding.badge.setBackgroundPaint(NetworkColors.getInstance().toolbarBgColor)
    }

    /**
     * The badge shows the count passed from onChanged and is hidden when the count is 0.
     */
    private fun updateDueDateBadge(count: Int) {
        ViewUtils.setVisible(dueDateBinding.badge, count > 0)
        dueDateBinding.badge.setLetters(count.toString())
        dueDateBinding.badge.setBackgroundPaint(NetworkColors.getInstance().toolbarBgColor)
    }

    /**
     * The author badge is a plain dot shown whenever at least one author eid is selected.
     */
    private fun updateAuthorBadge(eids: List<String>) {
        ViewUtils.setVisible(authorBinding.badge, eids.isNotEmpty())
        authorBinding.badge.setLetters("")
        authorBinding.badge.setBackgroundPaint(NetworkColors.getInstance().toolbarBgColor)
    }

    /**
     * UNCOMPLETED is treated as the unmarked state: the dot appears for COMPLETED or ALL.
     */
    private fun updateStatusBadge(statusFilter: StatusFilter) {
        ViewUtils.setVisible(statusBinding.badge, statusFilter != StatusFilter.UNCOMPLETED)
        statusBinding.badge.setLetters("")
        statusBinding.badge.setBackgroundPaint(NetworkColors.getInstance().toolbarBgColor)
    }

    /**
     * When tags are selected, the row shows the plain title with a count badge. Otherwise it shows
     * the title followed by " - " and the "show all" text, and the badge is hidden.
     */
    private fun updateTagsText(amountTagsSelected: Int) {
        if (amountTagsSelected > 0) {
            tagsBinding.textView.text = getString(R.string.TITLE_TAG)
            ViewUtils.setVisible(tagsBinding.badge, true)
            tagsBinding.badge.setLetters(amountTagsSelected.toString())
            tagsBinding.badge.setBackgroundPaint(NetworkColors.getInstance().toolbarBgColor)
        } else {
            tagsBinding.textView.text =
                getString(R.string.TITLE_TAG) + " - " + getString(R.string.TASK_LIST_SHOW_ALL_OPTION)
            ViewUtils.setVisible(tagsBinding.badge, false)
        }
    }

    /**
     * Maps each criterion to an analytics label. For example, showCompletedTasks = true becomes
     * "True", and two tags become "2". Empty due date or assignee lists are logged as "None".
     */
    private fun logApplySortingEvent(
        order: Order,
        sorting: Sorting,
        filters: Filters
    ) {
        val event = Event.SimpleEvent(
            eventName = "[TS] Apply Task Sorting ",
            eventProperties = mapOf(
                "Sorting order" to when (order) {
                    Order.ASCENDING -> "Ascending"
                    Order.DESCENDING -> "Descending"
                },
                "Sorting options" to when (sorting) {
                    Sorting.DUE_DATE -> "Due date"
                    Sorting.CREATION_DATE -> "Creation Date"
                    Sorting.TASK_NAME -> "Task name"
                },
                "Show completed" to filters.showCompletedTasks.toString().replaceFirstChar { it.uppercase() },
                "No. of tags" to filters.tagEidList.size.toString(),
                "Due date selection" to if (filters.dueDateFilters.isEmpty()) {
                    "None"
                } else {
                    // joinToString separates items with ", " by default, so [OVERDUE,
                    // DUE_IN_A_WEEK] is logged as "Overdue, Within 1 week".
                    filters.dueDateFilters.joinToString {
                        when (it) {
                            DueDateFilter.DUE_IN_A_WEEK -> "Within 1 week"
                            DueDateFilter.OVERDUE -> "Overdue"
                        }
                    }
                },
                "Type of assignee" to if (filters.assigneeFilterList.isEmpty()) {
                    "None"
                } else {
                    // Each assignee filter contributes its type label, so one individual and one
                    // group give "Individual, Group".
                    filters.assigneeFilterList.joinToString {
                        when (it.type) {
                            AssigneeFilterType.INDIVIDUAL -> "Individual"
                            AssigneeFilterType.BUSINESS_UNIT -> "Business Unit"
                            AssigneeFilterType.DEPARTMENT -> "Department"
                            AssigneeFilterType.LOCAL_DEPARTMENT -> "Local Department"
                            AssigneeFilterType.GROUP -> "Group"
                        }
                    }
                }
            )
        )
        analyticsWrapper.logEvent(event)
    }

    /**
     * This is passed to the bridge view model as the back press action in initViewModels.
     */
    private fun logCancelSortingEvent() {
        val event = Event.SimpleEvent(eventName = "[TS] Cancel Task Sorting")
        analyticsWrapper.logEvent(event)
    }

    companion object {
        fun newInstance() = TaskSortFilterOptionsFragment()
    }

    /**
     * The listener is supplied through ViewLifecycleAwareDelegate and attached only inside the
     * sort-by listener. Any order change saves both the sort and order selections through
     * saveSortOptions.
     */
    private val groupSortOrderListener by ViewLifecycleAwareDelegate {
        RadioGroup.OnCheckedChangeListener { _, _ ->
            saveSortOptions()
        }
    }
}
