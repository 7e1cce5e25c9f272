/*
 * Turns UI calls into actions for the interactor and folds the interactor's results into one
 * immutable state, which holds the current criteria, display labels and OneShot-wrapped events
 * that open sub-screens or report a save or an error. init must run before any method that reads
 * collectionType, because that property is lateinit. The flag set in init is passed unchanged with
 * selection and sort actions, and negated with the actions that open the tag, due-date, author and
 * status screens. The network eid is read once, at construction.
 */
package com.vallelix.feature.tasks.sorting

import com.vallelix.feature.tasks.data.TaskRepository.TasksCollectionType
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.ClearDraftFilters
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.LoadDraftOptions
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.LoadIsTagsEnabled
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.NewAssigneeSelection
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.NewAuthorsFilterSelection
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.NewDueDateFilterSelection
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.NewStatusFilterSelection
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.NewTagSelection
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.OpenAuthorFilterScreen
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.OpenDueDateFilterSelection
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.OpenSortAndOrderSelection
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.OpenTagSelection
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.OpenTaskStatusFilterScreen
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.SaveDraftOptions
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.ShowAssignedByMe
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.ShowOrHideCompletedTasks
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.SortOptionsChanged
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterAction.SubscribeToOptions
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilter
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilterCustom
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilterNew
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.Order
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.Sorting
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.StatusFilter
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.usecase.StringProvider
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.coroutines.CoViewModel
import com.vallelix.viewmodel.rx.OneShot
import java.time.format.DateTimeFormatter
import nl.vallelix.spar.R

class TaskSortAndFilterViewModel(
    interactor: TaskSortAndFilterInteractor,
    sharedStorageUtils: SharedStorageUtils,
    val stringProvider: StringProvider
) : CoViewModel<TaskSortAndFilterAction, TaskSortAndFilterResult, TaskSortAndFilterState>(interactor) {

    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException, so every
     * action that carries the collection type depends on init having run.
     */
    private lateinit var collectionType: TasksCollectionType

    /**
     * Stays false until init sets it.
     */
    private var isApplyFiltersImmediately = false
    /**
     * Read once, when the view model is built. The !! throws a NullPointerException during
     * construction if storage holds no eid, and later changes in storage are not seen here.
     */
    private var networkEid = sharedStorageUtils.networkEid!!

    /**
     * criteria stays null until the first OnOptionsChanged result arrives; every event field
     * starts empty, so nothing is shown until a result fills it.
     */
    override fun getDefaultState(): TaskSortAndFilterState =
        TaskSortAndFilterState(
            criteria = null,
            saveSuccessful = OneShot.empty(),
            openTagSelection = OneShot.empty(),
            openDueDateFilterSelection = OneShot.empty(),
            openDueDateFilterSelectionNew = OneShot.empty(),
            openAuthorFilterSelection = OneShot.empty(),
            openTaskStatusFilterSelection = OneShot.empty(),
            openSortAndOrderSelection = OneShot.empty(),
            error = OneShot.empty(),
            showClearFiltersButton = false,
            authorsLabel = "",
            assigneeLabel = "",
            tagsLabel = "",
            isTagsEnabled = false
        )

    /**
     * Each result copies the previous state and changes only its own fields. Events are wrapped in
     * a new OneShot, so repeating the same result still produces a fresh event. TagsChanged and
     * DueDateFiltersChanged return the state unchanged.
     */
    override fun stateReducer(): (TaskSortAndFilterState, TaskSortAndFilterResult) -> TaskSortAndFilterState = { prevState, result ->
        when (result) {
            is TaskSortAndFilterResult.OnOptionsChanged -> prevState.copy(
                criteria = result.criteria,
                showClearFiltersButton = result.criteria.filters.getFilterCount() > 0,
                authorsLabel = getAuthorsLabel(result),
                assigneeLabel = getAssigneeLabel(result),
                tagsLabel = getTagsLabel(result)
            )

            is TaskSortAndFilterResult.SaveSuccessful -> prevState.copy(saveSuccessful = OneShot(result.criteria))
            is TaskSortAndFilterResult.OpenDueDateFilterSelection -> if (result.showLegacyDueDateFilters) {
                // Legacy path: only the list of legacy due-date filters is sent to the screen.
                prevState.copy(openDueDateFilterSelection = OneShot(result.dueDateFilters))
            } else {
                // New path: the new filter goes with the custom range strings, which are null
                // unless both custom dates are present.
                prevState.copy(
                    openDueDateFilterSelectionNew = OneShot(Pair(result.dueDateNewFilter, getCustomDateRangeString(result.customDueDateFilter)))
                )
            }
            is TaskSortAndFilterResult.OpenDueDateFilterSelectionNew -> prevState.copy(
                openDueDateFilterSelectionNew = OneShot(
                    Pair(
                        result.dueDateFilter,
                        getCustomDateRangeString(result.dueDateCustomFilter)
                    )
                )
            )

            is TaskSortAndFilterResult.OpenAuthorFilter -> prevState.copy(openAuthorFilterSelection = OneShot(result.authorsEidsList))
            is TaskSortAndFilterResult.OpenSortAndOrderSelection -> prevState.copy(
                openSortAndOrderSelection = OneShot(Pair(result.sorting, result.order))
            )

            is TaskSortAndFilterResult.OpenTagSelection -> prevState.copy(openTagSelection = OneShot(result.tagEidList))
            is TaskSortAndFilterResult.OpenTaskStatusFilter -> prevState.copy(openTaskStatusFilterSelection = OneShot(result.statusFilter))
            is TaskSortAndFilterResult.LoadIsTagsEnabled -> prevState.copy(isTagsEnabled = result.isTagsEnabled)
            is TaskSortAndFilterResult.Error -> prevState.copy(error = OneShot(result.error))
            is TaskSortAndFilterResult.TagsChanged, is TaskSortAndFilterResult.DueDateFiltersChanged -> prevState
        }
    }

    /**
     * With three author eids and a first name N, the label is the created-by title formatted with
     * N, followed by ", + 2". With one author there is no suffix. If the name is null, the
     * all-time string fills the title instead. The count and the name come from the same result
     * but are used independently.
     */
    private fun getAuthorsLabel(result: TaskSortAndFilterResult.OnOptionsChanged): String {
        val authorsCount = result.criteria.filters.authorsEidsList.size
        // The fallback string is passed as the argument to the created-by title on the next line;
        // it is not used on its own.
        var label = result.firstAuthorName ?: stringProvider.getStringById(
            R.string.TASK_FILTER_DATE_RANGE_ALL_TIME
        )
        label = stringProvider.getStringById(R.string.EVENT_CREATED_BY_TITLE, label)
        if (authorsCount >= 2) {
            label += ", + " + (authorsCount - 1)
        }
        return label
    }

    /**
     * Either the returned assignee name or, when it is null, the all-assignees title.
     */
    private fun getAssigneeLabel(result: TaskSortAndFilterResult.OnOptionsChanged): String {
        return result.assigneeName
            ?: stringProvider.getStringById(R.string.TASKS_RECIPIENTS_ALL_ASSIGNEES_TITLE)
    }

    /**
     * A null first tag name yields the generic tags title, whatever the list size. With four tags
     * and a name T, the label is "T, + 3". With one tag, or an empty list, it is T alone.
     */
    private fun getTagsLabel(result: TaskSortAndFilterResult.OnOptionsChanged): String {
        val tagEidListSize = result.criteria.filters.tagEidList.size
        return if (result.firstTagName == null) {
            stringProvider.getStringById(R.string.TITLE_TAGS)
        } else {
            if (tagEidListSize >= 2) {
                result.firstTagName + ", + " + (tagEidListSize - 1)
            } else {
                // The !! cannot fail here, because the null case was handled in the branch above.
                result.firstTagName!!
            }
        }
    }

    // Returns [start, end] as ISO date-times, or null unless both dates are set
    private fun getCustomDateRangeString(custom: DueDateFilterCustom?): Array<String>? {
        // The safe calls make a null filter or a null date give a null string, which drives the
        // null return below.
        val startDate = custom?.startDate?.format(DateTimeFormatter.ISO_DATE_TIME)
        val endDate = custom?.endDate?.format(DateTimeFormatter.ISO_DATE_TIME)

        return if (startDate != null && endDate != null) {
            arrayOf(
                startDate,
                endDate
            )
        } else {
            null
        }
    }

    /**
     * Requests the draft options for the collection type given to init.
     */
    fun loadDraftOptions() {
        postAction(LoadDraftOptions(collectionType, networkEid))
    }

    fun loadIsTagsEnabled() {
        postAction(LoadIsTagsEnabled)
    }

    /**
     * The boolean is forwarded unchanged; what it selects is decided by the interactor.
     */
    fun subscribeToOptions(isForSortingAndFiltering: Boolean) {
        postAction(SubscribeToOptions(collectionType, isForSortingAndFiltering, networkEid))
    }

    /**
     * May be called again. Later actions use the new values, but actions already posted keep the
     * values they were built with.
     */
    fun init(isApplyFiltersImmediately: Boolean, collectionType: TasksCollectionType) {
        this.isApplyFiltersImmediately = isApplyFiltersImmediately
        this.collectionType = collectionType
    }

    /**
     * The selection goes out with the immediate-apply flag as set in init.
     */
    fun newTagSelection(tagEidList: List<String>) {
        postAction(NewTagSelection(collectionType, tagEidList, isApplyFiltersImmediately, networkEid))
    }

    /**
     * Carries only the boolean; no collection type or eid, so it works even before init.
     */
    fun showOrHideCompletedTasks(showComplete: Boolean) {
        postAction(ShowOrHideCompletedTasks(showComplete))
    }

    /**
     * Sort field and order are sent together in one action.
     */
    fun sortOptionsChanged(sortBy: Sorting, sortOrder: Order) {
        postAction(SortOptionsChanged(collectionType, sortBy, sortOrder, isApplyFiltersImmediately, networkEid))
    }

    /**
     * The negated flag is sent. With immediate application off, the action carries true.
     */
    fun openSelectTagsScreen() {
        postAction(OpenTagSelection(collectionType, !isApplyFiltersImmediately, networkEid))
    }

    /**
     * Carries no arguments, so it can be posted before init.
     */
    fun clearDraftFilters() {
        postAction(ClearDraftFilters)
    }

    /**
     * Persists the draft for the collection type and eid set at construction and in init.
     */
    fun saveDraftOptions() {
        postAction(SaveDraftOptions(collectionType, networkEid))
    }

    /**
     * All three due-date forms travel in one action, and each may be null. The interactor decides
     * which of them applies.
     */
    fun newDueDateFiltersSelection(
        dueDateFilter: List<DueDateFilter?>?,
        dueDateFilterNew: DueDateFilterNew?,
        custom: DueDateFilterCustom?
    ) {
        postAction(
            NewDueDateFilterSelection(
                collectionType,
                dueDateFilter,
                dueDateFilterNew,
                custom,
                isApplyFiltersImmediately,
                networkEid
            )
        )
    }

    fun openDueDateFilterScreen() {
        // Like the tag screen, this sends the negated immediate-apply flag.
        postAction(OpenDueDateFilterSelection(collectionType, !isApplyFiltersImmediately, networkEid))
    }

    fun openAuthorFilterScreen() {
        postAction(OpenAuthorFilterScreen(collectionType, !isApplyFiltersImmediately, networkEid))
    }

    fun openTaskStatusFilterScreen() {
        postAction(OpenTaskStatusFilterScreen(collectionType, !isApplyFiltersImmediately, networkEid))
    }

    fun openSortAndOrderSelection() {
        // Unlike the other open-screen actions, this one carries no immediate-apply flag.
        postAction(OpenSortAndOrderSelection(collectionType, networkEid))
    }

    /**
     * The assignee's user eid, group eid and group type may each be null. The label falls back to the
     * all-assignees title when no name comes back.
     */
    fun newAssigneeSelection(selectedUserEid: String?, selectedGroupEid: String?, selectedGroupType: GroupType?) {
        postAction(
            NewAssigneeSelection(
                collectionType, selectedUserEid, selectedGroupEid, selectedGroupType, isApplyFiltersImmediately, networkEid
            )
        )
    }

    fun showAssignedByMe(showAssignedByMe: Boolean) {
        // Carries only the boolean, like showOrHideCompletedTasks.
        postAction(ShowAssignedByMe(showAssignedByMe))
    }

    fun newStatusFilterSelection(statusFilter: StatusFilter) {
        // The status filter is sent with the immediate-apply flag unchanged.
        postAction(NewStatusFilterSelection(collectionType, statusFilter, isApplyFiltersImmediately, networkEid))
    }

    fun newAuthorSelection(usersEids: List<String>) {
        // The full list of author eids is sent. The authors label later counts this list and names
        // only its first entry.
        postAction(NewAuthorsFilterSelection(collectionType, usersEids, isApplyFiltersImmediately, networkEid))
    }
}
