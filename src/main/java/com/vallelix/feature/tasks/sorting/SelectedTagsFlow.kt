/*
 * Produces filter criteria after tag selection: each collect subscribes to the source and passes
 * every value, with the action, to a SelectedTagsMapCollector that wraps the downstream collector.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SelectedTagsFlow(
private val source: Flow<Any?>,
private val action: TaskSortAndFilterAction.OpenTagSelection
) : Flow<TaskSortAndFilterRepository.TaskSortAndFilterCriteria> {
override suspend fun collect(collector: FlowCollector<TaskSortAndFilterRepository.TaskSortAndFilterCriteria>) {
source.collect(SelectedTagsMapCollector(collector, action))
}
}
