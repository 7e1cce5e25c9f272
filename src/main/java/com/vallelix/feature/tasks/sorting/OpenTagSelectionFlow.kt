/*
 * Produces the result that opens tag selection: each collect subscribes to the source and feeds
 * every value to an OpenTagSelectionMapCollector, built from the downstream collector, the action
 * and the interactor.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OpenTagSelectionFlow(
private val source: Flow<Any?>,
private val action: TaskSortAndFilterAction.OpenTagSelection,
private val interactor: TaskSortAndFilterInteractor
) : Flow<TaskSortAndFilterResult.OpenTagSelection> {
override suspend fun collect(collector: FlowCollector<TaskSortAndFilterResult.OpenTagSelection>) {
source.collect(OpenTagSelectionMapCollector(collector, action, interactor))
}
}
