/*
 * Produces the result that opens the author filter: each collect subscribes to the source and
 * feeds every value to an OpenAuthorFilterMapCollector, which gets the downstream collector, the
 * action and the interactor.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OpenAuthorFilterFlow(
private val source: Flow<Any?>,
private val action: TaskSortAndFilterAction.OpenAuthorFilterScreen,
private val interactor: TaskSortAndFilterInteractor
) : Flow<TaskSortAndFilterResult.OpenAuthorFilter> {
override suspend fun collect(collector: FlowCollector<TaskSortAndFilterResult.OpenAuthorFilter>) {
source.collect(OpenAuthorFilterMapCollector(collector, action, interactor))
}
}
