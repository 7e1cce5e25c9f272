/*
 * Holds one immutable snapshot of the task sort-and-filter screen: the current criteria, which may
 * be null, its label texts and flags, and OneShot-wrapped values for a save result, an error and
 * the opening of each selection.
 */
package com.vallelix.feature.tasks.sorting

import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

/**
 * equals, hashCode and copy() use only the constructor fields. Each construction, copy() included,
 * creates a new UiStateWithIdDelegate to implement UiStateWithId, and equals never compares it.
 */
data class TaskSortAndFilterState(
    val criteria: TaskSortAndFilterCriteria?,
    val saveSuccessful: OneShot<TaskSortAndFilterCriteria?>,
    val openTagSelection: OneShot<List<String>>,
    val openDueDateFilterSelection: OneShot<List<TaskSortAndFilterCriteria.DueDateFilter>>,
    val openDueDateFilterSelectionNew: OneShot<Pair<TaskSortAndFilterCriteria.DueDateFilterNew, Array<String>?>>,
    val openAuthorFilterSelection: OneShot<List<String>>,
    val openTaskStatusFilterSelection: OneShot<TaskSortAndFilterCriteria.StatusFilter?>,
    val openSortAndOrderSelection: OneShot<Pair<TaskSortAndFilterCriteria.Sorting, TaskSortAndFilterCriteria.Order>>,
    val error: OneShot<Throwable>,
    val showClearFiltersButton: Boolean,
    val authorsLabel: String,
    val assigneeLabel: String,
    val tagsLabel: String,
    val isTagsEnabled: Boolean
) : UiStateWithId by UiStateWithIdDelegate()
