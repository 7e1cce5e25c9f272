package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.FlowCollector

/**
 * Ends a Unit flow; the wrapped result collector is held but never called.
 */
class NewStatusFilterSelectionTransformCollector(
    private val collector: FlowCollector<TaskSortAndFilterResult>,
) : FlowCollector<Unit> {
    /**
     * Since nothing is emitted here, a downstream collector never sees a result from this path.
     */
    override suspend fun emit(value: Unit) {
        // Upstream values are consumed without emitting a result.
    }
}
