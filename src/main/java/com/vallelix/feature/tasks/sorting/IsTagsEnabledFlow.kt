/*
 * Turns a flow of feature toggle models into LoadIsTagsEnabled results: each collect subscribes to
 * the source once and passes every model to an IsTagsEnabledMapCollector that wraps the downstream
 * collector.
 */
package com.vallelix.feature.tasks.sorting

import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IsTagsEnabledFlow(
private val source: Flow<FeatureToggleModel>
) : Flow<TaskSortAndFilterResult.LoadIsTagsEnabled> {
override suspend fun collect(collector: FlowCollector<TaskSortAndFilterResult.LoadIsTagsEnabled>) {
source.collect(IsTagsEnabledMapCollector(collector))
}
}
