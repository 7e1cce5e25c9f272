/*
 * Wraps an upstream flow of any values as a Flow<Unit>, handing its collection to a
 * NewAssigneeSelectionInteractorMapCollector built from the downstream collector, the fixed
 * selection and the interactor.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NewAssigneeSelectionInteractorMap(
    private val flow: Flow<Any?>,
    private val selection: TaskSortAndFilterAction.NewAssigneeSelection,
    private val interactor: TaskSortAndFilterInteractor,
) : Flow<Unit> {
    /**
     * No work happens at construction, and each collect call runs the upstream again with a new
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        flow.collect(
            NewAssigneeSelectionInteractorMapCollector(
                collector = collector,
                selection = selection,
                interactor = interactor,
            ),
        )
    }
}
