/*
 * Produces filter criteria after the task status filter screen: each collect subscribes to the
 * source and passes every value, with the action, to a SelectedTaskStatusFilterMapCollector
 * wrapping the downstream collector.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SelectedTaskStatusFilterFlow(
private val source: Flow<Any?>,
private val action: TaskSortAndFilterAction.OpenTaskStatusFilterScreen
) : Flow<TaskSortAndFilterRepository.TaskSortAndFilterCriteria> {
override suspend fun collect(collector: FlowCollector<TaskSortAndFilterRepository.TaskSortAndFilterCriteria>) {
source.collect(SelectedTaskStatusFilterMapCollector(collector, action))
}
}
