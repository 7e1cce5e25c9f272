/*
 * Produces filter criteria from due date selection: each collect subscribes to the source of
 * Result values, success or failure, and hands every one, with the action, to a
 * SelectedDueDateFiltersMapCollector.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SelectedDueDateFiltersFlow(
private val source: Flow<Result<String>>,
private val action: TaskSortAndFilterAction.OpenDueDateFilterSelection
) : Flow<TaskSortAndFilterRepository.TaskSortAndFilterCriteria> {
override suspend fun collect(collector: FlowCollector<TaskSortAndFilterRepository.TaskSortAndFilterCriteria>) {
source.collect(SelectedDueDateFiltersMapCollector(collector, action))
}
}
