package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs a Unit flow to completion through NewAuthorsFilterSelectionTransformCollector, whose emit
 * ignores its value, so nothing is sent to the result collector.
 */
class NewAuthorsFilterSelectionTransform(
    private val flow: Flow<Unit>,
) {
    suspend operator fun invoke(collector: FlowCollector<TaskSortAndFilterResult>) {
        flow.collect(NewAuthorsFilterSelectionTransformCollector(collector))
    }
}
