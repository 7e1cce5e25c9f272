/*
 * Suspends until the Flow<Unit> completes, discarding its items so the result collector receives
 * nothing.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<TaskSortAndFilterResult>.newTagSelectionTransform(thisTransform: Flow<Unit>) =
    thisTransform
        .collect(NewTagSelectionTransformCollector(this))
