/*
 * Produces the result that opens sort and order selection: the source carries only Unit, so each
 * emission just triggers the SortAndOrderFilterMapCollector, which gets the action and the
 * downstream collector.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SortAndOrderFilterFlow(
private val source: Flow<Unit>,
private val action: TaskSortAndFilterAction.OpenSortAndOrderSelection
) : Flow<TaskSortAndFilterResult.OpenSortAndOrderSelection> {
override suspend fun collect(collector: FlowCollector<TaskSortAndFilterResult.OpenSortAndOrderSelection>) {
source.collect(SortAndOrderFilterMapCollector(collector, action))
}
}
