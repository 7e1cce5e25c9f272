/*
 * Sealed set of answers the sort and filter flow sends to the screens. The collectors beside it
 * build OpenTagSelection, OpenAuthorFilter, OpenTaskStatusFilter and OpenSortAndOrderSelection
 * from criteria, and LoadIsTagsEnabled from the feature toggles.
 */
package com.vallelix.feature.tasks.sorting

import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilter
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilterCustom
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilterNew

/** What TaskSortAndFilterInteractor answers. */
sealed class TaskSortAndFilterResult {
    data class OpenSortAndOrderSelection(val sorting: TaskSortAndFilterCriteria.Sorting, val order: TaskSortAndFilterCriteria.Order) :
        TaskSortAndFilterResult()
    data class OpenAuthorFilter(val authorsEidsList: List<String>) : TaskSortAndFilterResult()
    data class LoadIsTagsEnabled(val isTagsEnabled: Boolean) : TaskSortAndFilterResult()
    data class TagsChanged(val tagEidList: List<String>) : TaskSortAndFilterResult()
    data class DueDateFiltersChanged(
        val dueDateFilters: List<DueDateFilter>, val dueDateFilterNew: DueDateFilterNew, val dueDateCustomFilter: DueDateFilterCustom?
    ) : TaskSortAndFilterResult()
    /**
     * Holds the criteria that were saved.
     */
    data class SaveSuccessful(val criteria: TaskSortAndFilterCriteria) : TaskSortAndFilterResult()
    /**
     * The three names are nullable and travel beside the criteria, which itself holds only eids.
     */
    data class OnOptionsChanged(
        val criteria: TaskSortAndFilterCriteria, val firstTagName: String?, val firstAuthorName: String?, val assigneeName: String?
    ) : TaskSortAndFilterResult()
    data class OpenTaskStatusFilter(val statusFilter: TaskSortAndFilterCriteria.StatusFilter) : TaskSortAndFilterResult()
    data class OpenTagSelection(val tagEidList: List<String>) : TaskSortAndFilterResult()
    /**
     * By default the picker opens with range ALL, the legacy filters shown and no custom dates.
     */
    data class OpenDueDateFilterSelection(
        val dueDateFilters: List<DueDateFilter>,
        val dueDateNewFilter: DueDateFilterNew = DueDateFilterNew.ALL,
        val showLegacyDueDateFilters: Boolean = true,
        val customDueDateFilter: DueDateFilterCustom? = null
    ) : TaskSortAndFilterResult()
    /**
     * Carries only the range choice and custom dates, with no legacy list.
     */
    data class OpenDueDateFilterSelectionNew(val dueDateFilter: DueDateFilterNew, val dueDateCustomFilter: DueDateFilterCustom?) :
        TaskSortAndFilterResult()
    data class Error(val error: Throwable) : TaskSortAndFilterResult()
}
