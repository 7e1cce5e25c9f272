package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collecting into this only runs the upstream to completion.
 */
class NewTagSelectionTransformCollector(
    private val downstream: FlowCollector<TaskSortAndFilterResult>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Elements are consumed without emitting a result.
    }
}
