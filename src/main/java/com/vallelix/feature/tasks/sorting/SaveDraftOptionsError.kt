/*
 * Reports a failure to the collector as a TaskSortAndFilterResult.Error wrapping the throwable.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<TaskSortAndFilterResult>.saveDraftOptionsError(
    e: Throwable,
) {
    emit(
        TaskSortAndFilterResult.Error(
            error = e
        )
    )
}
