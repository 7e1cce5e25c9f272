/*
 * Wraps a source flow as a cold criteria flow, fed to downstream through a collector bound to the
 * subscribe-to-options action.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubscribeToOptionsMap(
    private val source: Flow<Any?>,
    private val options: TaskSortAndFilterAction.SubscribeToOptions,
) : Flow<TaskSortAndFilterRepository.TaskSortAndFilterCriteria> {
    override suspend fun collect(collector: FlowCollector<TaskSortAndFilterRepository.TaskSortAndFilterCriteria>) {
        // Each collect starts a new source subscription, and nothing runs before that.
        source.collect(
            SubscribeToOptionsMapCollector(
                collector = collector,
                options = options,
            )
        )
    }
}
