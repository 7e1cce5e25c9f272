package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Suspends until thisTransform completes; upstream exceptions propagate to the caller.
 */
internal suspend fun FlowCollector<TaskSortAndFilterResult>.newStatusFilterSelectionTransform(thisTransform: Flow<Unit>) =
    thisTransform
        .collect {
            // Elements are consumed without emitting a result.
        }
