/*
 * Folds the results of TasksInteractor into TasksState. The init block posts Observe once, so
 * reading starts with the view model, and each public method posts one action. Each list result
 * changes only the list of its collection type through update; counts and errors change the top
 * level.
 */
package com.vallelix.feature.tasks.home

import com.vallelix.feature.tasks.data.TaskRepository.TasksCollectionType
import com.vallelix.feature.tasks.data.TaskUiMapper
import com.vallelix.feature.tasks.data.TaskUiModel
import com.vallelix.feature.tasks.data.TasksState
import com.vallelix.util.Logger
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.coroutines.CoViewModel
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsViewModelDelegate
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject

/** The tasks home's two lists (shared by both tabs), their paging, refresh, status and delete. */
class TasksViewModel @Inject constructor(
    interactor: TasksInteractor,
    sharedStorageUtils: SharedStorageUtils,
    messageActionsViewModelDelegate: MessageActionsViewModelDelegate.Impl,
    private val taskUiMapper: TaskUiMapper,
    private val logger: Logger
) : CoViewModel<TasksAction, TasksResult, TasksState>(interactor),
    MessageActionsViewModelDelegate by messageActionsViewModelDelegate {

    init {
        postAction(TasksAction.Observe)
    }

    override fun getDefaultState() = TasksState()

    override fun stateReducer(): (TasksState, TasksResult) -> TasksState = { state, result ->
        when (result) {
            is TasksResult.ListChanged -> state.update(result.type) { list ->
                val items = result.page.tasks.map<_, TaskUiModel> { taskUiMapper.map(it, result.activeUserEid) }
                // The feedback row is added only to my tasks, on the last page, when that page has
                // tasks and a URL exists. For example, a last page of 3 tasks gives 4 rows, and a
                // page of 20 with more pages to come gives 20.
                val feedback = result.feedbackUrl?.takeIf { result.page.isLastPage && items.isNotEmpty() && result.type == TasksCollectionType.MY_TASKS }
                // The list takes the page's mapped tasks in full, not appended to earlier items.
                // areTasksEmpty also needs isLoaded, so an empty list before any load does not
                // show the empty state.
                list.copy(
                    items = items + listOfNotNull(feedback?.let { TaskUiModel.TasksFeedbackUiModel(it) }),
                    isLastPage = result.page.isLastPage,
                    areTasksEmpty = result.page.isLoaded && items.isEmpty()
                )
            }
            is TasksResult.Loading -> state.update(result.type) { it.copy(isLoading = result.isLoading, isRefreshing = result.isRefreshing) }
            is TasksResult.ResetScroll -> state.update(result.type) { it.copy(resetScrollPosition = OneShot(Unit)) }
            is TasksResult.Counts -> state.copy(myTasksCount = result.myTasks, otherTasksCount = result.otherTasks)
            is TasksResult.Error -> {
                // Every error is reported to the logger and then shown once through the one-shot.
                logger.report("Tasks", result.throwable)
                state.copy(error = OneShot(result.throwable))
            }
        }
    }

    /**
     * The when covers both collection types, so the other list's state is carried over unchanged.
     */
    private fun TasksState.update(type: TasksCollectionType, change: (TasksState.TasksListState) -> TasksState.TasksListState) =
        when (type) {
            TasksCollectionType.MY_TASKS -> copy(myTasksState = change(myTasksState))
            TasksCollectionType.OTHER_TASKS -> copy(otherTasksState = change(otherTasksState))
        }

    fun updateTaskStatus(eid: String, isCompleted: Boolean) = postAction(TasksAction.UpdateStatus(eid, isCompleted))

    fun refreshMyTasksData() = postAction(TasksAction.Refresh(TasksCollectionType.MY_TASKS))

    fun refreshOtherTasksData() = postAction(TasksAction.Refresh(TasksCollectionType.OTHER_TASKS))

    fun fetchMyTasksData(offset: Int) = postAction(TasksAction.Fetch(TasksCollectionType.MY_TASKS, offset))

    fun fetchOtherTasksData(offset: Int) = postAction(TasksAction.Fetch(TasksCollectionType.OTHER_TASKS, offset))

    /**
     * Both delete methods post the same action, because the collection type is not needed for a
     * delete.
     */
    fun deleteMyTask(eid: String) = postAction(TasksAction.Delete(eid))

    fun deleteOtherTask(eid: String) = postAction(TasksAction.Delete(eid))
}
