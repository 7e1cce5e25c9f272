/*
 * Produces the result that opens the task status filter: each collect subscribes to the source and
 * feeds every value to an OpenTaskStatusFilterMapCollector holding the downstream collector, the
 * action and the interactor.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OpenTaskStatusFilterFlow(
private val source: Flow<Any?>,
private val action: TaskSortAndFilterAction.OpenTaskStatusFilterScreen,
private val interactor: TaskSortAndFilterInteractor
) : Flow<TaskSortAndFilterResult.OpenTaskStatusFilter> {
override suspend fun collect(collector: FlowCollector<TaskSortAndFilterResult.OpenTaskStatusFilter>) {
source.collect(OpenTaskStatusFilterMapCollector(collector, action, interactor))
}
}
