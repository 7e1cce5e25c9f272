/*
 * Adapts the steps of TaskSortAndFilterInteractor's flows as FlowCollector wrappers: each takes
 * what an upstream step emits, reshapes it using the action it was built with, and emits to the
 * collector it wraps. Values arrive typed Any? and are cast, so a collector must sit behind a step
 * that emits the type it expects. The collectors that pick a list's criteria need
 * TaskSortAndFilterOptions. The InteractorMap collectors, and the Open collectors reading stored
 * criteria, need TaskSortAndFilterCriteria. A mismatch throws at the cast, and a selection's
 * pieces fit as options, then that list's criteria, then applied criteria, then Unit.
 */
package com.vallelix.feature.tasks.sorting

import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import kotlinx.coroutines.flow.FlowCollector

// The collectors of the interactor's flow pieces (one class per step): a "Map" collector picks a list's
// criteria out of the stored options, an "InteractorMap" collector changes them and applies them
// (stored at once or kept as the draft) as the interactor's matching step does, an "Open" collector
// answers with what the picker it opens needs.

private fun Any?.criteriaOf(type: com.vallelix.feature.tasks.data.TaskRepository.TasksCollectionType) =
    (this as TaskSortAndFilterOptions).getByType(type)

class NewAssigneeSelectionMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterCriteria>,
    private val action: TaskSortAndFilterAction.NewAssigneeSelection
) : FlowCollector<Any?> {
    // Any value other than a TaskSortAndFilterOptions, null included, makes criteriaOf's cast
    // throw. For an options value it emits myTasksCriteria or otherTasksCriteria, chosen by
    // collectionType.
    override suspend fun emit(value: Any?) = collector.emit(value.criteriaOf(action.collectionType))
}

class NewAssigneeSelectionInteractorMapCollector(
    private val collector: FlowCollector<Unit>,
    private val selection: TaskSortAndFilterAction.NewAssigneeSelection,
    private val interactor: TaskSortAndFilterInteractor
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // This modify step may return null, and then nothing is stored or drafted. Unit is still
        // emitted below, so the step completes either way.
        interactor.newAssigneeSelectionModifyCriteria(selection, interactor, value as TaskSortAndFilterCriteria)?.let {
            interactor.applyCriteria(it, selection.collectionType, selection.applyImmediately, selection.networkEid)
        }
        collector.emit(Unit)
    }
}

class NewAuthorsFilterSelectionMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterCriteria>,
    private val selection: TaskSortAndFilterAction.NewAuthorsFilterSelection
) : FlowCollector<Any?> {
    /**
     * Same pick as the assignee Map collector, keyed by the author selection's list.
     */
    override suspend fun emit(value: Any?) = collector.emit(value.criteriaOf(selection.collectionType))
}

class NewAuthorsFilterSelectionInteractorMapCollector(
    private val collector: FlowCollector<Unit>,
    private val selection: TaskSortAndFilterAction.NewAuthorsFilterSelection,
    private val interactor: TaskSortAndFilterInteractor
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val criteria = interactor.newAuthorsFilterSelectionModifyCriteria(selection, value as TaskSortAndFilterCriteria)
        // applyCriteria is awaited before Unit is emitted, so downstream runs only after the
        // change is applied; an exception from it means no Unit is emitted.
        interactor.applyCriteria(criteria, selection.collectionType, selection.applyImmediately, selection.networkEid)
        collector.emit(Unit)
    }
}

class NewDueDateFilterSelectionMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterCriteria>,
    private val selection: TaskSortAndFilterAction.NewDueDateFilterSelection
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = collector.emit(value.criteriaOf(selection.collectionType))
}

class NewDueDateFilterSelectionInteractorMapCollector(
    private val collector: FlowCollector<Unit>,
    private val selection: TaskSortAndFilterAction.NewDueDateFilterSelection,
    private val interactor: TaskSortAndFilterInteractor
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The selection's nullable due-date fields go to the interactor as they are; how nulls
        // merge is decided there.
        val criteria = interactor.newDueDateFilterSelectionModifyCriteria(selection, value as TaskSortAndFilterCriteria)
        interactor.applyCriteria(criteria, selection.collectionType, selection.applyImmediately, selection.networkEid)
        collector.emit(Unit)
    }
}

class NewStatusFilterSelectionMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterCriteria>,
    private val selection: TaskSortAndFilterAction.NewStatusFilterSelection
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = collector.emit(value.criteriaOf(selection.collectionType))
}

class NewStatusFilterSelectionInteractorMapCollector(
    private val collector: FlowCollector<Unit>,
    private val selection: TaskSortAndFilterAction.NewStatusFilterSelection,
    private val interactor: TaskSortAndFilterInteractor
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val criteria = interactor.newStatusFilterSelectionModifyCriteria(selection, value as TaskSortAndFilterCriteria)
        interactor.applyCriteria(criteria, selection.collectionType, selection.applyImmediately, selection.networkEid)
        collector.emit(Unit)
    }
}

class NewTagSelectionMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterCriteria>,
    private val action: TaskSortAndFilterAction.NewTagSelection
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = collector.emit(value.criteriaOf(action.collectionType))
}

class NewTagSelectionInteractorMapCollector(
    private val collector: FlowCollector<Unit>,
    private val action: TaskSortAndFilterAction.NewTagSelection,
    private val interactor: TaskSortAndFilterInteractor
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val criteria = interactor.newTagSelectionModifyCriteria(action, value as TaskSortAndFilterCriteria)
        interactor.applyCriteria(criteria, action.collectionType, action.applyImmediately, action.networkEid)
        collector.emit(Unit)
    }
}

class SortOptionsChangedMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterCriteria>,
    private val action: TaskSortAndFilterAction.SortOptionsChanged
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = collector.emit(value.criteriaOf(action.collectionType))
}

class SortOptionsChangedInteractorMapCollector(
    private val collector: FlowCollector<Unit>,
    private val action: TaskSortAndFilterAction.SortOptionsChanged,
    private val interactor: TaskSortAndFilterInteractor
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The changed sort goes through the same applyCriteria call as the filters, so with
        // applyImmediately false it is drafted, not stored.
        val criteria = interactor.sortOptionsChangedModifyCriteria(action, value as TaskSortAndFilterCriteria)
        interactor.applyCriteria(criteria, action.collectionType, action.applyImmediately, action.networkEid)
        collector.emit(Unit)
    }
}

class SubscribeToOptionsMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterCriteria>,
    private val options: TaskSortAndFilterAction.SubscribeToOptions
) : FlowCollector<Any?> {
    /**
     * Every options emission, including one where only the other list changed, is passed on as
     * this list's criteria.
     */
    override suspend fun emit(value: Any?) = collector.emit(value.criteriaOf(options.collectionType))
}

class SelectedAuthorFilterMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterCriteria>,
    private val action: TaskSortAndFilterAction.OpenAuthorFilterScreen
) : FlowCollector<Any?> {
    /**
     * Emits the TaskSortAndFilterCriteria type that OpenAuthorFilterMapCollector's non-draft
     * branch casts its input to.
     */
    override suspend fun emit(value: Any?) = collector.emit(value.criteriaOf(action.collectionType))
}

class OpenAuthorFilterMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterResult.OpenAuthorFilter>,
    private val action: TaskSortAndFilterAction.OpenAuthorFilterScreen,
    private val interactor: TaskSortAndFilterInteractor
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // With useDraftCriteria the upstream value is ignored and never cast, so the picker shows
        // the draft even when stored criteria differ. Without it, the value must already be
        // criteria.
        val criteria = if (action.useDraftCriteria) interactor.draftCriteria.value else value as TaskSortAndFilterCriteria
        // Passes only the author eid list out of the chosen criteria.
        collector.emit(TaskSortAndFilterResult.OpenAuthorFilter(criteria.filters.authorsEidsList))
    }
}

class SelectedTaskStatusFilterMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterCriteria>,
    private val action: TaskSortAndFilterAction.OpenTaskStatusFilterScreen
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = collector.emit(value.criteriaOf(action.collectionType))
}

class OpenTaskStatusFilterMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterResult.OpenTaskStatusFilter>,
    private val action: TaskSortAndFilterAction.OpenTaskStatusFilterScreen,
    private val interactor: TaskSortAndFilterInteractor
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val criteria = if (action.useDraftCriteria) interactor.draftCriteria.value else value as TaskSortAndFilterCriteria
        // Only the status filter is handed to the status picker; the rest of the criteria is
        // dropped.
        collector.emit(TaskSortAndFilterResult.OpenTaskStatusFilter(criteria.filters.statusFilter))
    }
}

class SelectedTagsMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterCriteria>,
    private val action: TaskSortAndFilterAction.OpenTagSelection
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = collector.emit(value.criteriaOf(action.collectionType))
}

class OpenTagSelectionMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterResult.OpenTagSelection>,
    private val action: TaskSortAndFilterAction.OpenTagSelection,
    private val interactor: TaskSortAndFilterInteractor
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val criteria = if (action.useDraftCriteria) interactor.draftCriteria.value else value as TaskSortAndFilterCriteria
        // The tag eids are passed as they stand in the criteria, so the tag picker receives
        // exactly those eids.
        collector.emit(TaskSortAndFilterResult.OpenTagSelection(criteria.filters.tagEidList))
    }
}

/** Reads a network's stored options (their JSON) and passes on the criteria of the action's list. */
class SelectedDueDateFiltersMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterCriteria>,
    private val action: TaskSortAndFilterAction.OpenDueDateFilterSelection
) : FlowCollector<Result<String>> {
    override suspend fun emit(value: Result<String>) {
        // A failed read falls back to default options, so the picker opens on defaults. Result.map
        // does not catch, so an exception thrown by fromJson on the stored JSON leaves emit
        // instead.
        val options = value.map(TaskSortAndFilterRepository::fromJson).getOrElse { TaskSortAndFilterOptions() }
        // Only the criteria of collectionType go on; the other list's stored values are parsed but
        // not emitted.
        collector.emit(options.getByType(action.collectionType))
    }
}

/** Opens the sort picker with the default sort when nothing is stored to read. */
class SortAndOrderFilterMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterResult.OpenSortAndOrderSelection>,
    private val action: TaskSortAndFilterAction.OpenSortAndOrderSelection
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // A fresh TaskSortAndFilterOptions has defaultCriteria for both lists, so either list
        // opens on DUE_DATE and ASCENDING, whatever is stored or drafted.
        val criteria = TaskSortAndFilterOptions().getByType(action.collectionType)
        collector.emit(TaskSortAndFilterResult.OpenSortAndOrderSelection(criteria.sortBy, criteria.order))
    }
}

class IsTagsEnabledMapCollector(
    private val collector: FlowCollector<TaskSortAndFilterResult.LoadIsTagsEnabled>
) : FlowCollector<FeatureToggleModel> {
    /**
     * Only the tags toggle of the model is passed on.
     */
    override suspend fun emit(value: FeatureToggleModel) = collector.emit(TaskSortAndFilterResult.LoadIsTagsEnabled(value.tagsEnabled))
}
