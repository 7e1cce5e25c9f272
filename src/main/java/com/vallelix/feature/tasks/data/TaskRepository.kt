package com.vallelix.feature.tasks.data

import com.vallelix.module.data.model.api.response.TaskResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import javax.inject.Inject
import javax.inject.Singleton

/** The task lists as last read from the server, kept in memory; the lists' readers watch them. */
@Singleton
class TaskRepository @Inject constructor() {

    /** The two task lists: the user's own tasks and the tasks the user gave others. */
    enum class TasksCollectionType(val value: String) {
        MY_TASKS("my"),
        OTHER_TASKS("other");

        companion object {
            /**
             * An unknown value gives null, not an exception.
             */
            fun fromValue(value: String): TasksCollectionType? = entries.firstOrNull { it.value == value }
        }
    }

    /** A list's tasks in the server's order; [isLastPage] when the server has no more. */
    data class TasksPage(val tasks: List<TaskResponse> = emptyList(), val isLastPage: Boolean = false, val isLoaded: Boolean = false)

    /**
     * Every type has a page from the start, so getValue below never throws. isLoaded stays false
     * until the first savePage.
     */
    private val lists = MutableStateFlow(TasksCollectionType.entries.associateWith { TasksPage() })

    /**
     * Emits on any change to either list, not only this type's.
     */
    fun observe(type: TasksCollectionType): Flow<TasksPage> = lists.map { it.getValue(type) }

    /** Stores a page read at [offset]: the first page replaces the list, a later one is appended. */
    fun savePage(type: TasksCollectionType, offset: Int, tasks: List<TaskResponse>, isLastPage: Boolean) = lists.update { all ->
        val kept = if (offset == 0) emptyList() else all.getValue(type).tasks.take(offset)
        // Keeps the first offset tasks and appends the new ones, so anything stored past offset is
        // dropped. For example, 45 stored and a save at offset 20 with 20 tasks leaves 40.
        all + (type to TasksPage(kept + tasks, isLastPage, true))
    }

    /**
     * Searches both lists and returns the first copy found.
     */
    fun get(eid: String): TaskResponse? = lists.value.values.firstNotNullOfOrNull { page -> page.tasks.firstOrNull { it.eid == eid } }

    /** Replaces the stored copies of [task] in every list. */
    fun update(task: TaskResponse) = lists.update { all ->
        all.mapValues { (_, page) -> page.copy(tasks = page.tasks.map { if (it.eid == task.eid) task else it }) }
    }

    /**
     * Drops the task from every list. isLastPage and isLoaded are left as they were.
     */
    fun remove(eid: String) = lists.update { all ->
        all.mapValues { (_, page) -> page.copy(tasks = page.tasks.filterNot { it.eid == eid }) }
    }
}
