package com.vallelix.feature.tasks.usecase

import com.vallelix.api.webservice.TaskService
import com.vallelix.feature.tasks.data.TaskRepository
import com.vallelix.storage.IDBHandler
import javax.inject.Inject

/** Reads a page of a task list as [query] narrows and sorts it, and stores it (the first page replaces the list). */
class FetchAndStoreTasksUseCase @Inject constructor(
    private val taskService: TaskService,
    private val taskRepository: TaskRepository,
    private val dbHandler: IDBHandler
) {
    suspend operator fun invoke(networkEid: String, type: TaskRepository.TasksCollectionType, offset: Int, query: Map<String, String>) {
        // offset counts tasks, not pages: with PAGE_SIZE 20, offset 40 reads the third page.
        val page = taskService.getTasks(networkEid, type.value, offset, PAGE_SIZE, query)
        // Authors and assignees are stored along with the page.
        dbHandler.saveUsers(page.items.flatMap { listOf(it.author) + it.assignees })
        // !hasMore marks this page as the last one.
        taskRepository.savePage(type, offset, page.items, !page.hasMore)
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
