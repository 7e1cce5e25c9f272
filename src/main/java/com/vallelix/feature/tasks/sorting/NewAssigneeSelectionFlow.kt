/*
 * Produces filter criteria for a new assignee selection: each collect subscribes to the source and
 * passes every value, together with the fixed action, to a NewAssigneeSelectionMapCollector
 * wrapping the downstream collector.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NewAssigneeSelectionFlow(
private val source: Flow<Any?>,
private val action: TaskSortAndFilterAction.NewAssigneeSelection
) : Flow<TaskSortAndFilterRepository.TaskSortAndFilterCriteria> {
override suspend fun collect(collector: FlowCollector<TaskSortAndFilterRepository.TaskSortAndFilterCriteria>) {
source.collect(NewAssigneeSelectionMapCollector(collector, action))
}
}
