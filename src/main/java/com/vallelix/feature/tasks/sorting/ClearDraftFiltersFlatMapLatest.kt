/*
 * Handles the clear-draft-filters action by re-emitting, in order, every result of the
 * interactor's clearDraftFilters flow, and returns only once that flow completes.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class ClearDraftFiltersFlatMapLatest(
private val interactor: TaskSortAndFilterInteractor
) {

suspend operator fun invoke(
collector: FlowCollector<TaskSortAndFilterResult>,
action: TaskSortAndFilterAction.ClearDraftFilters,
) {
collector.emitAll(interactor.clearDraftFilters())
}
}
