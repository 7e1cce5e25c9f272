/*
 * Holds the state of the tasks home: one list state per tab, the two open-task counts and a
 * one-shot error. Every field has a default, so TasksState() is the empty starting state.
 */
package com.vallelix.feature.tasks.data

import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

/** Both task lists of the tasks home, and the open-task counts of its tabs. */
data class TasksState(
    val myTasksState: TasksListState = TasksListState(),
    val otherTasksState: TasksListState = TasksListState(),
    val myTasksCount: Int = 0,
    val otherTasksCount: Int = 0,
    val error: OneShot<Throwable> = OneShot.empty()
) : UiStateWithId by UiStateWithIdDelegate() {

    /**
     * areTasksEmpty is kept apart from an empty items list, because items is also empty before the
     * first page arrives.
     */
    data class TasksListState(
        val items: List<TaskUiModel> = emptyList(),
        val isLoading: Boolean = false,
        val isRefreshing: Boolean = false,
        val isLastPage: Boolean = false,
        val areTasksEmpty: Boolean = false,
        val resetScrollPosition: OneShot<Unit> = OneShot.empty()
    )
}
