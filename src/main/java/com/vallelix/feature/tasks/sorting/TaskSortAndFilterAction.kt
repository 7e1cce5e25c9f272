/*
 * Sealed set of requests the sort and filter screens send. A request that touches criteria names
 * the list by collectionType, and names by networkEid the network whose stored options it reads or
 * writes. Selections are merged into that list's criteria and then applied by the collectors
 * beside this file. Open requests are answered with what their picker shows, taken from the draft
 * when useDraftCriteria is set and from the stored criteria otherwise.
 */
package com.vallelix.feature.tasks.sorting

import com.vallelix.feature.tasks.data.TaskRepository.TasksCollectionType
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilter
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilterCustom
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilterNew
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.Order
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.Sorting
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.StatusFilter
import com.vallelix.module.data.model.domain.GroupType

/**
 * What the sort and filter screens ask for. A selection with [applyImmediately] is stored at once (the
 * list's quick filters); without, it changes the draft that the "all filters" screen saves.
 */
sealed class TaskSortAndFilterAction {
    data class LoadDraftOptions(val collectionType: TasksCollectionType, val networkEid: String) : TaskSortAndFilterAction()
    object LoadIsTagsEnabled : TaskSortAndFilterAction()
    /**
     * SubscribeToOptionsMapCollector passes on only the criteria of collectionType out of each
     * options value it receives.
     */
    data class SubscribeToOptions(val collectionType: TasksCollectionType, val isTrackDraftOnly: Boolean, val networkEid: String) :
        TaskSortAndFilterAction()
    data class NewTagSelection(
        val collectionType: TasksCollectionType, val tagEidList: List<String>, val applyImmediately: Boolean, val networkEid: String
    ) : TaskSortAndFilterAction()
    /**
     * Like ShowAssignedByMe, it carries no collectionType or networkEid, unlike the selections
     * that change a list's criteria.
     */
    data class ShowOrHideCompletedTasks(val showCompletedTasks: Boolean) : TaskSortAndFilterAction()
    data class SortOptionsChanged(
        val collectionType: TasksCollectionType, val sortBy: Sorting, val sortOrder: Order, val applyImmediately: Boolean, val networkEid: String
    ) : TaskSortAndFilterAction()
    /**
     * With useDraftCriteria the picker opens on interactor.draftCriteria's tags; otherwise it
     * opens on the stored criteria of collectionType.
     */
    data class OpenTagSelection(val collectionType: TasksCollectionType, val useDraftCriteria: Boolean, val networkEid: String) :
        TaskSortAndFilterAction()
    object ClearDraftFilters : TaskSortAndFilterAction()
    data class SaveDraftOptions(val collectionType: TasksCollectionType, val networkEid: String) : TaskSortAndFilterAction()
    /**
     * Holds all three due-date forms: the legacy list, the range choice and the custom dates.
     * CalculateTasksDueDateFilterUseCase reads the range forms when the planned-date toggle is on
     * and the legacy list when it is off.
     */
    data class NewDueDateFilterSelection(
        val collectionType: TasksCollectionType,
        val dueDateFilters: List<DueDateFilter?>?,
        val dueDateFilter: DueDateFilterNew?,
        val dueDateCustomFilter: DueDateFilterCustom?,
        val applyImmediately: Boolean,
        val networkEid: String
    ) : TaskSortAndFilterAction()
    data class OpenDueDateFilterSelection(val collectionType: TasksCollectionType, val useDraftCriteria: Boolean, val networkEid: String) :
        TaskSortAndFilterAction()
    data class OpenAuthorFilterScreen(val collectionType: TasksCollectionType, val useDraftCriteria: Boolean, val networkEid: String) :
        TaskSortAndFilterAction()
    data class OpenTaskStatusFilterScreen(val collectionType: TasksCollectionType, val useDraftCriteria: Boolean, val networkEid: String) :
        TaskSortAndFilterAction()
    /**
     * Has no useDraftCriteria, because SortAndOrderFilterMapCollector answers it from default
     * options, not from stored or draft criteria.
     */
    data class OpenSortAndOrderSelection(val collectionType: TasksCollectionType, val networkEid: String) : TaskSortAndFilterAction()
    /**
     * When the interactor's modify step returns null for this selection, its collector applies
     * nothing but still signals completion.
     */
    data class NewAssigneeSelection(
        val collectionType: TasksCollectionType,
        val userEid: String?,
        val groupEid: String?,
        val groupType: GroupType?,
        val applyImmediately: Boolean,
        val networkEid: String
    ) : TaskSortAndFilterAction()
    data class ShowAssignedByMe(val showAssignedByMe: Boolean) : TaskSortAndFilterAction()
    data class NewStatusFilterSelection(
        val collectionType: TasksCollectionType, val statusFilter: StatusFilter, val applyImmediately: Boolean, val networkEid: String
    ) : TaskSortAndFilterAction()
    data class NewAuthorsFilterSelection(
        val collectionType: TasksCollectionType, val usersEids: List<String>, val applyImmediately: Boolean, val networkEid: String
    ) : TaskSortAndFilterAction()
}
