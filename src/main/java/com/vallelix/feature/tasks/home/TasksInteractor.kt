/*
 * Turns task actions into results for the tasks home. Observe starts the long-running reads, Fetch
 * and Refresh read one page of a list from the server into the repository, and UpdateStatus and
 * Delete call their use cases and report only failures. The lists reach the screen indirectly: a
 * fetch stores pages and emits only Loading and Error, while the repository's observed pages come
 * back as ListChanged. The latest sort and filter options are kept in a state flow so later
 * fetches query with them. Tab counts are reloaded on each task write and read from
 * TasksTabCountRepository.
 */
package com.vallelix.feature.tasks.home

import com.vallelix.dagger.IoDispatcher
import com.vallelix.feature.tasks.compose.ComposeTaskRepository
import com.vallelix.feature.tasks.data.TaskRepository
import com.vallelix.feature.tasks.data.TaskRepository.TasksCollectionType
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterOptions
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.StatusFilter
import com.vallelix.feature.tasks.usecase.CalculateTasksDueDateFilterUseCase
import com.vallelix.feature.tasks.usecase.DeleteTaskUseCase
import com.vallelix.feature.tasks.usecase.FetchAndStoreTaskUseCase
import com.vallelix.feature.tasks.usecase.FetchAndStoreTasksUseCase
import com.vallelix.feature.tasks.usecase.LoadTasksTabCountUseCase
import com.vallelix.feature.tasks.usecase.ObserveTaskSortAndFilterUseCase
import com.vallelix.feature.tasks.usecase.UndoDeleteTaskUseCase
import com.vallelix.feature.tasks.usecase.UpdateTaskStatusUseCase
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.storage.repository.message.MessageTranslationRepository
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.usecase.GetFeedbackFormUrlUseCase
import com.vallelix.usecase.ListenForTaskUpdatesUseCase
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsInteractorDelegate
import com.vallelix.viewmodel.rx.CoInteractor
import java.net.URL
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.transformLatest

sealed class TasksAction {
    /** Starts reading both lists (again whenever the stored sort and filters change) and the tab counts. */
    object Observe : TasksAction()
    /**
     * offset is the position of the first task to read. Refresh always starts from 0 and also
     * reloads the tab counts.
     */
    data class Fetch(val type: TasksCollectionType, val offset: Int) : TasksAction()
    data class Refresh(val type: TasksCollectionType) : TasksAction()
    data class UpdateStatus(val eid: String, val isCompleted: Boolean) : TasksAction()
    data class Delete(val eid: String) : TasksAction()
}

sealed class TasksResult {
    data class ListChanged(
        val type: TasksCollectionType,
        val page: TaskRepository.TasksPage,
        val activeUserEid: String?,
        val feedbackUrl: URL?
    ) : TasksResult()
    /**
     * isLoading marks paging and isRefreshing marks a refresh; both false ends either one.
     */
    data class Loading(val type: TasksCollectionType, val isLoading: Boolean, val isRefreshing: Boolean) : TasksResult()
    /** A list was read with new sort and filters: it scrolls back to the top. */
    data class ResetScroll(val type: TasksCollectionType) : TasksResult()
    data class Counts(val myTasks: Int, val otherTasks: Int) : TasksResult()
    data class Error(val throwable: Throwable) : TasksResult()
}

/** The tasks home: both task lists paged from the server as the stored sort and filters ask, the tab counts, status and delete. */
@OptIn(ExperimentalCoroutinesApi::class)
class TasksInteractor @Inject constructor(
    private val fetchAndStoreTasksUseCase: FetchAndStoreTasksUseCase,
    private val fetchAndStoreTaskUseCase: FetchAndStoreTaskUseCase,
    private val tasksRepository: TaskRepository,
    private val listenForTaskUpdatesUseCase: ListenForTaskUpdatesUseCase,
    private val storageUtils: SharedStorageUtils,
    private val updateTaskStatusUseCase: UpdateTaskStatusUseCase,
    private val userRepository: UserRepository,
    private val getFeedbackFormUrlUseCase: GetFeedbackFormUrlUseCase,
    private val featureToggleRepository: FeatureToggleRepositoryCo,
    private val deleteTaskUseCase: DeleteTaskUseCase,
    private val observeTaskSortAndFilterUseCase: ObserveTaskSortAndFilterUseCase,
    private val undoDeleteTaskUseCase: UndoDeleteTaskUseCase,
    private val messageTranslationRepository: MessageTranslationRepository,
    private val messageActionsInteractorDelegate: MessageActionsInteractorDelegate,
    private val networkRepository: NetworkRepositoryCo,
    private val calculateTasksDueDateFilterUseCase: CalculateTasksDueDateFilterUseCase,
    private val tasksTabCountRepository: TasksTabCountRepository,
    private val loadTasksTabCountUseCase: LoadTasksTabCountUseCase,
    private val composeTaskRepository: ComposeTaskRepository,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher
) : CoInteractor<TasksAction, TasksResult> {

    /**
     * Null until observe has received the stored sort and filters; until then fetch reads the
     * stored ones once.
     */
    private val options = MutableStateFlow<TaskSortAndFilterOptions?>(null)

    /**
     * Throws IllegalStateException when no network is stored; inside fetch and attempt this is
     * caught and emitted as an Error result.
     */
    private val networkEid: String get() = checkNotNull(storageUtils.networkEid) { "No network" }

    // Each branch subscribes to the actions on the caller's thread (only the work moves to the IO dispatcher), so
    // none misses an action posted as soon as the first branch has subscribed.
    override fun actionProcessor(action: Flow<TasksAction>): Flow<TasksResult> = merge(
        action.filterIsInstance<TasksAction.Observe>().flatMapLatest { observe().flowOn(ioDispatcher) },
        action.filterIsInstance<TasksAction.Fetch>().flatMapMerge { fetch(it.type, it.offset, refreshing = false).flowOn(ioDispatcher) },
        action.filterIsInstance<TasksAction.Refresh>().flatMapMerge { fetch(it.type, 0, refreshing = true).flowOn(ioDispatcher) },
        action.filterIsInstance<TasksAction.UpdateStatus>().flatMapMerge { attempt { updateTaskStatusUseCase(networkEid, it.eid, it.isCompleted) }.flowOn(ioDispatcher) },
        action.filterIsInstance<TasksAction.Delete>().flatMapMerge { attempt { deleteTaskUseCase(networkEid, it.eid) }.flowOn(ioDispatcher) },
    )

    /**
     * Built once per Observe. The user eid and the feedback URL are read here and stamped on every
     * ListChanged, so a later change to either is not seen until Observe runs again.
     */
    private fun observe(): Flow<TasksResult> {
        // A failed user lookup gives null instead of ending the stream.
        val activeUserEid = runCatching { userRepository.getCurrentUserEid() }.getOrNull()
        val feedbackUrl = getFeedbackFormUrlUseCase()
        return merge(
            // New sort and filters (the stored ones at first) read both lists from their first page.
            observeTaskSortAndFilterUseCase(networkEid).distinctUntilChanged().transformLatest { stored ->
                options.value = stored
                // Both lists are read in enum order, each fetched fully before its ResetScroll.
                // transformLatest cancels a sequence still running when newer options arrive, so a
                // list can miss its ResetScroll then.
                TasksCollectionType.entries.forEach { type ->
                    emitAll(fetch(type, 0, refreshing = false))
                    emit(TasksResult.ResetScroll(type))
                }
            },
            // A task written elsewhere (the composer) reads both lists again.
            listenForTaskUpdatesUseCase().flatMapLatest {
                // Both lists are read in parallel, and a newer update cancels reads that are still
                // running.
                merge(*TasksCollectionType.entries.map { fetch(it, 0, refreshing = false) }.toTypedArray())
            },
            *TasksCollectionType.entries.map { type ->
                tasksRepository.observe(type).map { TasksResult.ListChanged(type, it, activeUserEid, feedbackUrl) }
            }.toTypedArray(),
            tasksTabCountRepository.observeChanges().transformLatest {
                // Emits nothing itself. A failed load is swallowed so this branch keeps listening
                // for later writes.
                runCatching { loadTasksTabCountUseCase(networkEid) }
            },
            tasksTabCountRepository.observe().map { TasksResult.Counts(it.myTasks, it.otherTasks) }
        )
    }

    /**
     * Emits Loading on first and Loading off last, with at most one Error between them. A refresh
     * turns on isRefreshing instead of isLoading: Refresh gives (false, true) and then (false,
     * false).
     */
    private fun fetch(type: TasksCollectionType, offset: Int, refreshing: Boolean): Flow<TasksResult> = flow {
        emit(TasksResult.Loading(type, isLoading = !refreshing, isRefreshing = refreshing))
        try {
            // options.value is null only before observe has stored options. getByType picks this
            // list's criteria out of the sort and filter options.
            val criteria = (options.value ?: observeTaskSortAndFilterUseCase(networkEid).first()).getByType(type)
            fetchAndStoreTasksUseCase(networkEid, type, offset, query(criteria))
            // Only a refresh reloads the tab counts, and a failed reload does not fail the
            // refresh.
            if (refreshing) runCatching { loadTasksTabCountUseCase(networkEid) }
        } catch (e: Exception) {
            emit(TasksResult.Error(e))
        }
        emit(TasksResult.Loading(type, isLoading = false, isRefreshing = false))
    }

    /**
     * Emits nothing on success and one Error on failure.
     */
    private fun attempt(block: suspend () -> Unit): Flow<TasksResult> = flow<TasksResult> { block() }
        .catch { emit(TasksResult.Error(it)) }

    /** What the server is asked for: the criteria as query parameters. */
    private fun query(criteria: TaskSortAndFilterCriteria): Map<String, String> {
        val filters = criteria.filters
        val toggles = featureToggleRepository.getCombinedTogglesBlocking()
        // With the completed-filter toggle on, the chosen status filter is sent as it is.
        // Otherwise the showCompletedTasks flag chooses between ALL and UNCOMPLETED.
        val status = when {
            toggles.taskCompletedFilter -> filters.statusFilter
            filters.showCompletedTasks -> StatusFilter.ALL
            else -> StatusFilter.UNCOMPLETED
        }
        // Either bound may be null, and a null bound is left out of the query.
        val (dueFrom, dueTo) = calculateTasksDueDateFilterUseCase(filters)
        // Sort, order and status are always sent by enum name. Each list is sent comma-joined and
        // only when it is non-empty: tags [a, b] become tags=a,b, and assignees are joined by
        // their eids.
        return buildMap {
            put("sort", criteria.sortBy.name)
            put("order", criteria.order.name)
            put("status", status.name)
            if (filters.tagEidList.isNotEmpty()) put("tags", filters.tagEidList.joinToString(","))
            if (filters.authorsEidsList.isNotEmpty()) put("authors", filters.authorsEidsList.joinToString(","))
            if (filters.assigneeFilterList.isNotEmpty()) put("assignees", filters.assigneeFilterList.joinToString(",") { it.eid })
            if (filters.showAssignedByMe) put("assignedByMe", "true")
            dueFrom?.let { put("dueFrom", it.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)) }
            dueTo?.let { put("dueTo", it.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)) }
        }
    }
}
