/*
 * Wraps a source flow as a cold Flow<Unit> bound to one sort-options-changed action and its
 * interactor.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SortOptionsChangedInteractorMap(
    private val source: Flow<Any?>,
    private val action: TaskSortAndFilterAction.SortOptionsChanged,
    private val interactor: TaskSortAndFilterInteractor,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // Each collect call subscribes to the source anew with a fresh collector.
        source.collect(
            SortOptionsChangedInteractorMapCollector(
                collector = collector,
                action = action,
                interactor = interactor,
            )
        )
    }
}
