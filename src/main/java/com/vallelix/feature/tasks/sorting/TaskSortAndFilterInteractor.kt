/*
 * Turns a stream of task sort-and-filter UI actions into result objects, keeping one working draft
 * of criteria next to the stored criteria read through ObserveTaskSortAndFilterUseCase.
 * actionProcessor splits the incoming actions by type and routes each one to a handler, and the
 * handlers' flows are merged into one output. Selection handlers take either the stored criteria
 * for a collection type or the draft, copy them with the chosen change, then either save them
 * through the repository or write them back into the draft before emitting a result. Without a
 * LoadDraftOptions first, draft edits start from the default criteria; SaveDraftOptions later
 * persists the draft, and the Open actions only read one stored snapshot for a picker screen.
 * Display names for the first tag, author and assignee come from the tag repository, the local
 * database and the user use cases.
 */
package com.vallelix.feature.tasks.sorting

import com.vallelix.extensions.toTypedFlow
import com.vallelix.feature.tasks.data.TaskRepository.TasksCollectionType
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.AssigneeFilterType
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilterNew
import com.vallelix.feature.tasks.usecase.ObserveTaskSortAndFilterUseCase
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.TagModel
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.storage.repository.tags.TagsRepository
import com.vallelix.usecase.GetActiveUserUseCaseCo
import com.vallelix.usecase.GetUserUseCaseCo
import com.vallelix.usecase.StringProvider
import com.vallelix.viewmodel.rx.CoInteractor
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.transformLatest

/**
 * The only mutable state held here is draftCriteria; every collaborator passed in is only read or
 * called.
 */
class TaskSortAndFilterInteractor(
    private val taskSortAndFilterRepository: TaskSortAndFilterRepository,
    private val observeTaskSortAndFilterUseCase: ObserveTaskSortAndFilterUseCase,
    private val featureToggleRepositoryCo: FeatureToggleRepositoryCo,
    private val tagsRepository: TagsRepository,
    private val getUserUseCaseCo: GetUserUseCaseCo,
    private val getActiveUserUseCaseCo: GetActiveUserUseCaseCo,
    private val stringProvider: StringProvider,
    private val dbHandler: IDBHandler,
) : CoInteractor<TaskSortAndFilterAction, TaskSortAndFilterResult> {

    /**
     * A single draft shared by all actions, whatever their network or collection type: selections
     * with applyImmediately false edit it, LoadDraftOptions overwrites it, SaveDraftOptions
     * persists it and SubscribeToOptions with isTrackDraftOnly observes it.
     */
    internal val draftCriteria = MutableStateFlow(TaskSortAndFilterCriteria.defaultCriteria())

    /**
     * Each action type gets its own filtered branch, and merge collects all branches at once, so a
     * slow save for one type does not hold up a picker load for another. Within one branch,
     * transformLatest cancels the handler flow still running when a newer action of that same type
     * arrives; a second SortOptionsChanged during the first one's save cancels the first.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun actionProcessor(action: Flow<TaskSortAndFilterAction>): Flow<TaskSortAndFilterResult> =
        merge(
            action.filterIsInstance<TaskSortAndFilterAction.NewDueDateFilterSelection>().transformLatest { emitAll(newDueDateFilterSelection(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.NewTagSelection>().transformLatest { emitAll(newTagSelection(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.NewAssigneeSelection>().transformLatest { emitAll(newAssigneeSelection(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.OpenDueDateFilterSelection>().transformLatest { emitAll(loadSelectedDueDateFilters(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.OpenTagSelection>().transformLatest { emitAll(loadSelectedTagsForTagSelection(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.LoadDraftOptions>().transformLatest { emitAll(loadDraftOptions(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.SaveDraftOptions>().transformLatest { emitAll(saveDraftOptions(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.SubscribeToOptions>().transformLatest { emitAll(subscribeToOptions(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.SortOptionsChanged>().transformLatest { emitAll(sortOptionsChanged(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.NewStatusFilterSelection>().transformLatest { emitAll(newStatusFilterSelection(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.OpenTaskStatusFilterScreen>().transformLatest { emitAll(loadSelectedTaskStatusFilter(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.ShowOrHideCompletedTasks>().transformLatest { emitAll(showOrHideCompletedTasks(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.ShowAssignedByMe>().transformLatest { emitAll(showAssignedByMe(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.ClearDraftFilters>().transformLatest { emitAll(clearDraftFilters()) },
            action.filterIsInstance<TaskSortAndFilterAction.LoadIsTagsEnabled>().transformLatest { emitAll(loadIsTagsEnabled()) },
            action.filterIsInstance<TaskSortAndFilterAction.NewAuthorsFilterSelection>().transformLatest { emitAll(newAuthorsFilterSelection(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.OpenAuthorFilterScreen>().transformLatest { emitAll(loadSelectedAuthorFilter(it)) },
            action.filterIsInstance<TaskSortAndFilterAction.OpenSortAndOrderSelection>().transformLatest { emitAll(loadSortAndOrderFilter(it)) },
        )

    private fun loadSortAndOrderFilter(selection: TaskSortAndFilterAction.OpenSortAndOrderSelection): Flow<TaskSortAndFilterResult.OpenSortAndOrderSelection> {
        // take(1) reads a single stored snapshot, so later changes to the stored options do not
        // emit again while the picker is open.
        return observeTaskSortAndFilterUseCase(selection.networkEid).take(1)
            .map { criteria ->
                val taskCriteria = criteria.getByType(selection.collectionType)
                TaskSortAndFilterResult.OpenSortAndOrderSelection(
                    sorting = taskCriteria.sortBy,
                    order = taskCriteria.order,
                )
            }
    }

    private fun loadSelectedAuthorFilter(screen: TaskSortAndFilterAction.OpenAuthorFilterScreen): Flow<TaskSortAndFilterResult> {
        return observeTaskSortAndFilterUseCase.invoke(screen.networkEid).take(1)
            .map { criteria ->
                val taskCriteria = criteria.getByType(screen.collectionType)
                // The whole author eid list is passed on, not only the first entry used for the
                // display name.
                TaskSortAndFilterResult.OpenAuthorFilter(taskCriteria.filters.authorsEidsList)
            }
    }

    private fun loadIsTagsEnabled(): Flow<TaskSortAndFilterResult> {
        // Only the first toggle emission is read, so the flag is not refreshed if the toggles
        // change later.
        return featureToggleRepositoryCo.combinedTogglesFlow.take(1)
            .map {
                val isTagsEnabled = it.tagsEnabled
                TaskSortAndFilterResult.LoadIsTagsEnabled(isTagsEnabled)
            }
    }

    /**
     * The changed criteria are applied (stored, or put in the draft); the result carries the new tag eids.
     */
    private fun newTagSelection(selection: TaskSortAndFilterAction.NewTagSelection): Flow<TaskSortAndFilterResult> =
        criteriaToChange(selection.collectionType, selection.applyImmediately, selection.networkEid)
            .map { criteria -> newTagSelectionModifyCriteria(selection, criteria) }
            .filterNotNull()
            .onEach { applyCriteria(it, selection.collectionType, selection.applyImmediately, selection.networkEid) }
            .map { criteria -> TaskSortAndFilterResult.TagsChanged(criteria.filters.tagEidList) }

    /**
     * Replaces the tag list outright instead of merging it with the old one, so an empty selection
     * leaves an empty tagEidList.
     */
    internal fun newTagSelectionModifyCriteria(selection: TaskSortAndFilterAction.NewTagSelection, criteria: TaskSortAndFilterCriteria) =
        criteria.copy(
            filters = criteria.filters.copy(
                tagEidList = selection.tagEidList
            )
        )

    /**
     * The changed criteria are applied; the resulting due date filters are emitted.
     */
    private fun newDueDateFilterSelection(selection: TaskSortAndFilterAction.NewDueDateFilterSelection): Flow<TaskSortAndFilterResult> =
        criteriaToChange(selection.collectionType, selection.applyImmediately, selection.networkEid)
            .map { criteria -> newDueDateFilterSelectionModifyCriteria(selection, criteria) }
            .filterNotNull()
            .onEach { applyCriteria(it, selection.collectionType, selection.applyImmediately, selection.networkEid) }
            .map {
                // Carries the three due date fields after newDueDateFilterSelectionModifyCriteria
                // has normalised them.
                TaskSortAndFilterResult.DueDateFiltersChanged(
                    dueDateFilters = it.filters.dueDateFilters,
                    dueDateFilterNew = it.filters.dueDateFilter,
                    dueDateCustomFilter = it.filters.dueDateCustomFilter
                )
            }

    /**
     * Null inputs are normalised: dueDateFilters [A, null, B] becomes [A, B] and a null list
     * becomes empty, and a null dueDateFilter becomes ALL. dueDateCustomFilter is copied as given,
     * null included.
     */
    internal fun newDueDateFilterSelectionModifyCriteria(
        selection: TaskSortAndFilterAction.NewDueDateFilterSelection,
        criteria: TaskSortAndFilterCriteria
    ) =
        criteria.copy(
            filters = criteria.filters.copy(
                dueDateFilters = selection.dueDateFilters?.filterNotNull() ?: emptyList(),
                dueDateFilter = selection.dueDateFilter ?: DueDateFilterNew.ALL,
                dueDateCustomFilter = selection.dueDateCustomFilter
            )
        )

    /**
     * Copies one snapshot of the stored criteria for the collection type into the draft, replacing
     * any earlier draft edits. The mapLatest lambda yields Unit, and toTypedFlow turns that into
     * the declared result flow type.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun loadDraftOptions(options: TaskSortAndFilterAction.LoadDraftOptions): Flow<TaskSortAndFilterResult> =
        observeTaskSortAndFilterUseCase.invoke(options.networkEid)
            .take(1)
            .mapLatest { draftCriteria.value = it.getByType(options.collectionType) }
            .toTypedFlow()

    /**
     * catch only sees exceptions from the flow body, such as the error() thrown by saveOptions for
     * other collection types, and hands them to saveDraftOptionsError; exceptions thrown by
     * downstream collectors pass through it.
     */
    private fun saveDraftOptions(options: TaskSortAndFilterAction.SaveDraftOptions): Flow<TaskSortAndFilterResult> =
        flow<TaskSortAndFilterResult> {
            saveOptions(options.networkEid, options.collectionType, draftCriteria.value)
            // SaveSuccessful is emitted only after saveOptions has returned without throwing.
            emit(TaskSortAndFilterResult.SaveSuccessful(draftCriteria.value))
        }.catch { saveDraftOptionsError(it) }

    private suspend fun saveOptions(
        networkEid: String,
        collectionType: TasksCollectionType,
        taskCriteria: TaskSortAndFilterCriteria
    ) {
        // Only MY_TASKS and OTHER_TASKS can be stored, and the matching repository slot gets the
        // criteria while the other is passed as null. Any other type throws IllegalStateException,
        // which saveDraftOptions catches but which leaves an applyImmediately selection's flow
        // uncaught.
        when (collectionType) {
            TasksCollectionType.MY_TASKS ->
                taskSortAndFilterRepository.save(networkEid = networkEid, myTasksCriteria = taskCriteria, otherTasksCriteria = null)

            TasksCollectionType.OTHER_TASKS ->
                taskSortAndFilterRepository.save(networkEid = networkEid, myTasksCriteria = null, otherTasksCriteria = taskCriteria)

            else -> error("Invalid collection type")
        }
    }

    /**
     * Unlike the Open loaders, this keeps emitting: each change of the criteria source or of the
     * tag list yields a new OnOptionsChanged. combine emits nothing until both sources have
     * produced one value.
     */
    private fun subscribeToOptions(options: TaskSortAndFilterAction.SubscribeToOptions): Flow<TaskSortAndFilterResult> {
        return combine(
            if (options.isTrackDraftOnly) {
                // The StateFlow gives its current value first and then each distinct draft change,
                // so draft edits reach the UI while the subscription lasts.
                draftCriteria.asStateFlow()
            } else {
                // No take(1) here, so every stored change for this network is mapped to the
                // collection type's criteria and re-emitted.
                observeTaskSortAndFilterUseCase(options.networkEid).map { it.getByType(options.collectionType) }
            },
            tagsRepository.getFlow(options.networkEid)
        ) { criteria, tags ->
            val assigneeName = criteria.filters.assigneeFilterList.firstOrNull()?.let { getAssigneeName(it) }
            // Only the first tag eid is named; for tag eids [t2, t5] with t2 present in tags, the
            // name comes from t2's recommended entry.
            val tagName = getFirstTagName(criteria, tags)
            // A suspend call that may read the active user, the local database and a user flow on
            // every emission.
            val authorName = getFirstAuthorName(criteria, options.networkEid)
            TaskSortAndFilterResult.OnOptionsChanged(criteria, tagName, authorName, assigneeName)
        }
    }

    /**
     * The new sort options are applied and emitted with the criteria.
     */
    private fun sortOptionsChanged(changed: TaskSortAndFilterAction.SortOptionsChanged): Flow<TaskSortAndFilterResult> =
        criteriaToChange(changed.collectionType, changed.applyImmediately, changed.networkEid)
            .map { criteria -> sortOptionsChangedModifyCriteria(changed, criteria) }
            .filterNotNull()
            .onEach { applyCriteria(it, changed.collectionType, changed.applyImmediately, changed.networkEid) }
            .map {
                // The tag name comes from tagsRepository.get instead of the tag flow used in
                // subscribeToOptions; author and assignee names are resolved the same way as
                // there.
                TaskSortAndFilterResult.OnOptionsChanged(
                    it,
                    getFirstTagName(it, tagsRepository.get(changed.networkEid)),
                    getFirstAuthorName(it, changed.networkEid),
                    it.filters.assigneeFilterList.firstOrNull()?.let { assignee -> getAssigneeName(assignee) }
                )
            }

    /**
     * Only sortBy and order change; the filters are kept as they were.
     */
    internal fun sortOptionsChangedModifyCriteria(
        changed: TaskSortAndFilterAction.SortOptionsChanged,
        criteria: TaskSortAndFilterCriteria
    ) =
        criteria.copy(
            sortBy = changed.sortBy,
            order = changed.sortOrder
        )

    /** The criteria a selection changes: the stored ones when it applies at once, else the draft. */
    private fun criteriaToChange(collectionType: TasksCollectionType, applyImmediately: Boolean, networkEid: String) =
        if (applyImmediately) {
            // take(1) bounds the change to one stored snapshot, so the save done in applyCriteria
            // cannot feed a new emission back into this same chain.
            observeTaskSortAndFilterUseCase.invoke(networkEid).take(1).map { it.getByType(collectionType) }
        } else {
            // The draft is read once, when the handler is called, and that value is what the
            // selection modifies.
            flowOf(draftCriteria.value)
        }

    /** Stores [criteria] when the selection applies at once, else keeps it as the draft. */
    internal suspend fun applyCriteria(
        criteria: TaskSortAndFilterCriteria,
        collectionType: TasksCollectionType,
        applyImmediately: Boolean,
        networkEid: String
    ) {
        // Saving goes through saveOptions, so the collection type rule there applies to immediate
        // selections too.
        if (applyImmediately) saveOptions(networkEid, collectionType, criteria) else draftCriteria.value = criteria
    }

    /** The stored name of an assignee (a user or a group), empty when it is not stored. */
    private fun getAssigneeName(assignee: TaskSortAndFilterCriteria.AssigneeFilter): String =
        dbHandler.getUser(assignee.eid)?.fullName ?: dbHandler.getGroup(assignee.eid)?.name ?: ""

    /**
     * Returns null when no tag is selected, when the first eid is not in the list, or when that
     * tag has no recommended entry.
     */
    private fun getFirstTagName(criteria: TaskSortAndFilterCriteria, list: List<TagModel>): String? =
        criteria.filters.tagEidList.firstOrNull()?.let { eid ->
            list.firstOrNull { tag -> tag.eid == eid }?.recommended?.name
        }

    /**
     * Only the first author eid is named. If it equals the active user's eid, the localised "me"
     * string is used; otherwise the local database is read first and the user flow is read only
     * when that gives no name.
     */
    private suspend fun getFirstAuthorName(criteria: TaskSortAndFilterCriteria, networkEid: String): String? =
        criteria.filters.authorsEidsList.firstOrNull()?.let { eid ->
            if (eid == getActiveUserUseCaseCo.execute().eid) {
                // The active user is shown with the provided "me" string instead of their full
                // name.
                stringProvider.getMeString()
            } else {
                // Prefer the locally stored user before asking for the user flow
                dbHandler.getUser(eid)?.fullName
                    ?: getUserUseCaseCo.getUserFlow(networkEid, eid).take(1).firstOrNull()?.fullName
            }
        }

    /**
     * The result carries no tag or author name and an empty assignee name; names are not looked up
     * for this action.
     */
    private fun newAssigneeSelection(selection: TaskSortAndFilterAction.NewAssigneeSelection): Flow<TaskSortAndFilterResult> =
        criteriaToChange(selection.collectionType, selection.applyImmediately, selection.networkEid)
            .map { criteria -> newAssigneeSelectionModifyCriteria(selection, this, criteria) }
            .filterNotNull()
            .onEach { applyCriteria(it, selection.collectionType, selection.applyImmediately, selection.networkEid) }
            .map { TaskSortAndFilterResult.OnOptionsChanged(it, null, null, "") }

    /**
     * Returns null when neither a user eid nor a group eid is given, or when no filter type fits;
     * the assignee list is then replaced by exactly one entry.
     */
    internal fun newAssigneeSelectionModifyCriteria(
        selection: TaskSortAndFilterAction.NewAssigneeSelection,
        interactor: TaskSortAndFilterInteractor,
        criteria: TaskSortAndFilterCriteria
    ): TaskSortAndFilterCriteria? {
        // A user eid takes priority over a group eid when both are set.
        val assigneeId = selection.userEid ?: selection.groupEid
        // Called on the interactor passed in rather than on this instance.
        val assigneeFilterType = interactor.getAssigneeFilterType(selection.groupType, selection.userEid)

        // Both checks are needed: a group eid with a null or unmatched group type gives a null
        // filter type.
        return if (assigneeId != null && assigneeFilterType != null) {
            criteria.copy(
                filters = criteria.filters.copy(
                    assigneeFilterList = listOf(
                        TaskSortAndFilterCriteria.AssigneeFilter(assigneeId, assigneeFilterType)
                    )
                )
            )
        } else {
            // filterNotNull drops this null, so nothing is applied and no result is emitted for
            // the selection.
            null
        }
    }

    // A user eid always means an individual assignee; otherwise the group type decides
    private fun getAssigneeFilterType(
        groupType: GroupType?,
        userEid: String?,
    ): AssigneeFilterType? =
        when {
            // A user eid wins even when a group type is set: userEid "u1" with DEPARTMENT still
            // gives INDIVIDUAL.
            userEid != null -> AssigneeFilterType.INDIVIDUAL
            groupType == GroupType.BUSINESS_UNIT -> AssigneeFilterType.BUSINESS_UNIT
            groupType == GroupType.DEPARTMENT -> AssigneeFilterType.DEPARTMENT
            groupType == GroupType.LOCAL_DEPARTMENT -> AssigneeFilterType.LOCAL_DEPARTMENT
            // isBasicGroup is checked only after the three specific group types, so those never
            // map to GROUP here.
            groupType != null && GroupType.isBasicGroup(groupType) -> AssigneeFilterType.GROUP
            else -> null
        }

    /**
     * Same read, modify, apply and emit chain as the other selections; the emitted result carries
     * the criteria with empty names.
     */
    private fun newStatusFilterSelection(selection: TaskSortAndFilterAction.NewStatusFilterSelection): Flow<TaskSortAndFilterResult> =
        criteriaToChange(selection.collectionType, selection.applyImmediately, selection.networkEid)
            .map { criteria -> newStatusFilterSelectionModifyCriteria(selection, criteria) }
            .filterNotNull()
            .onEach { applyCriteria(it, selection.collectionType, selection.applyImmediately, selection.networkEid) }
            .map { TaskSortAndFilterResult.OnOptionsChanged(it, null, null, "") }

    /**
     * Only statusFilter is replaced; the other filters and the sort options stay.
     */
    internal fun newStatusFilterSelectionModifyCriteria(
        selection: TaskSortAndFilterAction.NewStatusFilterSelection,
        criteria: TaskSortAndFilterCriteria
    ) =
        criteria.copy(
            filters = criteria.filters.copy(
                statusFilter = selection.statusFilter
            )
        )

    /**
     * Same chain as the other selections, with no name lookup for the emitted criteria.
     */
    private fun newAuthorsFilterSelection(selection: TaskSortAndFilterAction.NewAuthorsFilterSelection): Flow<TaskSortAndFilterResult> =
        criteriaToChange(selection.collectionType, selection.applyImmediately, selection.networkEid)
            .map { criteria -> newAuthorsFilterSelectionModifyCriteria(selection, criteria) }
            .filterNotNull()
            .onEach { applyCriteria(it, selection.collectionType, selection.applyImmediately, selection.networkEid) }
            .map { TaskSortAndFilterResult.OnOptionsChanged(it, null, null, "") }

    /**
     * The author list is replaced as a whole by the selected user eids.
     */
    internal fun newAuthorsFilterSelectionModifyCriteria(
        selection: TaskSortAndFilterAction.NewAuthorsFilterSelection,
        criteria: TaskSortAndFilterCriteria
    ) =
        criteria.copy(
            filters = criteria.filters.copy(
                authorsEidsList = selection.usersEids
            )
        )

    /**
     * Only edits the draft and emits nothing; the flow completes empty, so no result is sent for
     * this action.
     */
    private fun showOrHideCompletedTasks(tasks: TaskSortAndFilterAction.ShowOrHideCompletedTasks): Flow<TaskSortAndFilterResult> =
        flow {
            // Copies the current draft so that every other filter and the sort options are kept.
            draftCriteria.value = draftCriteria.value.copy(filters = draftCriteria.value.filters.copy(showCompletedTasks = tasks.showCompletedTasks))
        }

    /**
     * Like showOrHideCompletedTasks, this only updates the draft and emits no result.
     */
    private fun showAssignedByMe(selection: TaskSortAndFilterAction.ShowAssignedByMe): Flow<TaskSortAndFilterResult> =
        flow {
            draftCriteria.value = draftCriteria.value.copy(
                filters = draftCriteria.value.filters.copy(showAssignedByMe = selection.showAssignedByMe)
            )
        }

    // Resets every filter of the draft while keeping its sort options
    internal fun clearDraftFilters(): Flow<TaskSortAndFilterResult> =
        flow {
            // Sort by and order stay from the draft, while status goes back to UNCOMPLETED, the
            // due date filter to ALL and every list to empty.
            draftCriteria.value = draftCriteria.value.copy(
                filters = TaskSortAndFilterCriteria.Filters(
                    showCompletedTasks = false,
                    tagEidList = emptyList(),
                    dueDateFilters = emptyList(),
                    dueDateFilter = DueDateFilterNew.ALL,
                    dueDateCustomFilter = null,
                    authorsEidsList = emptyList(),
                    assigneeFilterList = emptyList(),
                    statusFilter = TaskSortAndFilterCriteria.StatusFilter.UNCOMPLETED,
                    showAssignedByMe = false
                )
            )
        }

    private fun loadSelectedTaskStatusFilter(screen: TaskSortAndFilterAction.OpenTaskStatusFilterScreen): Flow<TaskSortAndFilterResult> {
        return observeTaskSortAndFilterUseCase.invoke(screen.networkEid).take(1)
            .map { criteria ->
                val taskCriteria = criteria.getByType(screen.collectionType)
                // Reads one stored snapshot, so the screen opens with the saved status filter and
                // ignores any draft edits.
                TaskSortAndFilterResult.OpenTaskStatusFilter(taskCriteria.filters.statusFilter)
            }
    }

    /**
     * Reads the stored tags for the collection type, not the draft, to preselect the tag picker.
     */
    internal fun loadSelectedTagsForTagSelection(selection: TaskSortAndFilterAction.OpenTagSelection): Flow<TaskSortAndFilterResult> {
        return observeTaskSortAndFilterUseCase(selection.networkEid).take(1)
            .map { it.getByType(selection.collectionType).filters.tagEidList }
            .map { TaskSortAndFilterResult.OpenTagSelection(it) }
    }

    private fun loadSelectedDueDateFilters(selection: TaskSortAndFilterAction.OpenDueDateFilterSelection): Flow<TaskSortAndFilterResult> {
        // Both inputs are limited by take(1), so combine emits at most once, after each has given
        // a value, and then completes. Legacy due date filters are shown only when the planned
        // date toggle is off.
        return combine(
            featureToggleRepositoryCo.combinedTogglesFlow.take(1),
            observeTaskSortAndFilterUseCase.invoke(selection.networkEid).take(1)
                .map { filters -> filters.getByType(selection.collectionType).filters }
        ) { toggles, filters -> toggles to filters }
            .map { (toggles, filters) ->
                TaskSortAndFilterResult.OpenDueDateFilterSelection(
                    dueDateFilters = filters.dueDateFilters,
                    dueDateNewFilter = filters.dueDateFilter,
                    showLegacyDueDateFilters = !toggles.plannedDateEnabled,
                    customDueDateFilter = filters.dueDateCustomFilter,
                )
            }
    }
}
