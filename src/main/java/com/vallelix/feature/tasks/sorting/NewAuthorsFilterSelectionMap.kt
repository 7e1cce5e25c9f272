/*
 * Exposes an upstream flow as a flow of TaskSortAndFilterCriteria, collecting it with a
 * NewAuthorsFilterSelectionMapCollector given the downstream collector and the selection.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NewAuthorsFilterSelectionMap(
    private val flow: Flow<Any?>,
    private val selection: TaskSortAndFilterAction.NewAuthorsFilterSelection,
) : Flow<TaskSortAndFilterRepository.TaskSortAndFilterCriteria> {
    /**
     * The selection is fixed per instance and passed to every collection, and nothing is read from
     * the upstream until this is called.
     */
    override suspend fun collect(collector: FlowCollector<TaskSortAndFilterRepository.TaskSortAndFilterCriteria>) {
        flow.collect(
            NewAuthorsFilterSelectionMapCollector(
                collector = collector,
                selection = selection,
            ),
        )
    }
}
