/*
 * Builds the result that opens due date filter selection, taking the criteria either from the
 * interactor's draft or from the criteria passed in, and shaping the result by a feature toggle.
 */
package com.vallelix.feature.tasks.sorting

import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel

internal class DueDateFilterSelectionLambda(
private val action: TaskSortAndFilterAction.OpenDueDateFilterSelection,
private val interactor: TaskSortAndFilterInteractor
) {

suspend operator fun invoke(
toggleModel: FeatureToggleModel,
selectedFiltersAndFeedSorting: TaskSortAndFilterRepository.TaskSortAndFilterCriteria,
): TaskSortAndFilterResult {
// With useDraftCriteria set, the draft's value at call time is used and the criteria argument is
// ignored.
val criteria = if (action.useDraftCriteria) {
interactor.draftCriteria.value
} else {
selectedFiltersAndFeedSorting
}
// With the redesign toggle on, the result carries dueDateFilter and dueDateCustomFilter; otherwise
// it carries only dueDateFilters.
return if (toggleModel.taskFiltersAndTabsRedesign) {
TaskSortAndFilterResult.OpenDueDateFilterSelectionNew(
criteria.filters.dueDateFilter,
criteria.filters.dueDateCustomFilter
)
} else {
TaskSortAndFilterResult.OpenDueDateFilterSelection(
criteria.filters.dueDateFilters
)
}
}
}
