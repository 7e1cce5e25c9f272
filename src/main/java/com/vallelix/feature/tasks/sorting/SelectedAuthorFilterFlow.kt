/*
 * Produces filter criteria after the author filter screen: each collect subscribes to the source
 * and passes every value, with the action, to a SelectedAuthorFilterMapCollector wrapping the
 * downstream collector.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SelectedAuthorFilterFlow(
private val source: Flow<Any?>,
private val action: TaskSortAndFilterAction.OpenAuthorFilterScreen
) : Flow<TaskSortAndFilterRepository.TaskSortAndFilterCriteria> {
override suspend fun collect(collector: FlowCollector<TaskSortAndFilterRepository.TaskSortAndFilterCriteria>) {
source.collect(SelectedAuthorFilterMapCollector(collector, action))
}
}
