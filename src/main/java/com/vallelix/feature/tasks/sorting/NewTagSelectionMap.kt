/*
 * Wraps a source flow as a cold criteria flow, fed to downstream through a collector bound to one
 * tag-selection action.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NewTagSelectionMap(
    private val source: Flow<Any?>,
    private val action: TaskSortAndFilterAction.NewTagSelection,
) : Flow<TaskSortAndFilterRepository.TaskSortAndFilterCriteria> {
    override suspend fun collect(collector: FlowCollector<TaskSortAndFilterRepository.TaskSortAndFilterCriteria>) {
        // Nothing runs until collected, and each call subscribes to the source again.
        source.collect(
            NewTagSelectionMapCollector(
                collector = collector,
                action = action,
            )
        )
    }
}
