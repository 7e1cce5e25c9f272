package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts an upstream flow of any values into a Flow<Unit>, delegating each collection to a
 * NewDueDateFilterSelectionInteractorMapCollector built from the downstream collector, the
 * selection and the interactor.
 */
class NewDueDateFilterSelectionInteractorMap(
    private val flow: Flow<Any?>,
    private val selection: TaskSortAndFilterAction.NewDueDateFilterSelection,
    private val interactor: TaskSortAndFilterInteractor,
) : Flow<Unit> {
    /**
     * Each collect call starts a separate collection of the upstream and suspends until that
     * collection ends or throws.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        flow.collect(
            NewDueDateFilterSelectionInteractorMapCollector(
                collector = collector,
                selection = selection,
                interactor = interactor,
            ),
        )
    }
}
