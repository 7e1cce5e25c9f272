package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Presents an upstream flow of any values as a Flow<Unit>, collecting it with a
 * NewStatusFilterSelectionInteractorMapCollector that holds the downstream collector, this
 * selection and the interactor.
 */
class NewStatusFilterSelectionInteractorMap(
    private val flow: Flow<Any?>,
    private val selection: TaskSortAndFilterAction.NewStatusFilterSelection,
    private val interactor: TaskSortAndFilterInteractor,
) : Flow<Unit> {
    /**
     * Suspends until the upstream completes or throws, and each call creates a new collector and
     * runs the upstream again.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        flow.collect(
            NewStatusFilterSelectionInteractorMapCollector(
                collector = collector,
                selection = selection,
                interactor = interactor,
            ),
        )
    }
}
