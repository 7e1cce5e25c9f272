/*
 * Handles the open-tag-selection action by passing it to the interactor's
 * loadSelectedTagsForTagSelection and re-emitting that flow's results in order until it completes.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class TagSelectionFlatMapLatest(
private val interactor: TaskSortAndFilterInteractor
) {

suspend operator fun invoke(
collector: FlowCollector<TaskSortAndFilterResult>,
action: TaskSortAndFilterAction.OpenTagSelection,
) {
collector.emitAll(interactor.loadSelectedTagsForTagSelection(action))
}
}
