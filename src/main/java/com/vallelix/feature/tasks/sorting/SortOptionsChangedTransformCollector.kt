package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.FlowCollector

/**
 * Used as a sink so collecting runs the upstream to completion.
 */
class SortOptionsChangedTransformCollector(
    private val downstream: FlowCollector<TaskSortAndFilterResult>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Elements are consumed without emitting a result.
    }
}
