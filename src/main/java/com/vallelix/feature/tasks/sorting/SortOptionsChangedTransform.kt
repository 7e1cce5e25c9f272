/*
 * Suspends until the Flow<Unit> completes, discarding every item so the receiving result collector
 * gets no emission.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<TaskSortAndFilterResult>.sortOptionsChangedTransform(thisTransform: Flow<Unit>) =
    thisTransform
        .collect(SortOptionsChangedTransformCollector(this))
