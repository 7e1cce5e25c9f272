package com.vallelix.feature.tasks.usecase

import com.vallelix.api.webservice.TaskService
import com.vallelix.feature.tasks.data.TaskRepository
import com.vallelix.module.data.model.api.request.TaskStatusRequest
import javax.inject.Inject

/**
 * Marks a task done or not done. The stored copy changes at once; when the server refuses, it is put
 * back and the error is thrown. The tab counts are read again after a change.
 */
class UpdateTaskStatusUseCase @Inject constructor(
    private val taskService: TaskService,
    private val taskRepository: TaskRepository,
    private val saveTaskUseCase: SaveTaskUseCase,
    private val loadTasksTabCountUseCase: LoadTasksTabCountUseCase
) {
    /**
     * The stored copy changes before the server call so the new status shows at once. When no task
     * is stored under eid, nothing changes locally.
     */
    suspend operator fun invoke(networkEid: String, eid: String, isCompleted: Boolean) {
        val before = taskRepository.get(eid)
        before?.let { taskRepository.update(it.copy(completed = isCompleted)) }
        try {
            saveTaskUseCase(taskService.updateTaskStatus(networkEid, eid, TaskStatusRequest(isCompleted)))
        } catch (e: Exception) {
            // Puts back the copy read before the change, then rethrows, so the caller sees the
            // failure.
            before?.let { taskRepository.update(it) }
            throw e
        }
        // A failed count refresh is dropped, because the status change itself already went
        // through.
        runCatching { loadTasksTabCountUseCase(networkEid) }
    }
}
