/*
 * Deletes on the server first and changes local data only after a successful response.
 */
package com.vallelix.feature.tasks.usecase

import com.vallelix.api.webservice.TaskService
import com.vallelix.feature.tasks.data.TaskRepository
import com.vallelix.feature.tasks.home.TasksTabCountRepository
import retrofit2.HttpException
import javax.inject.Inject

/** Deletes a task on the server, then its stored copies; the tab counts are read again. */
class DeleteTaskUseCase @Inject constructor(
    private val taskService: TaskService,
    private val taskRepository: TaskRepository,
    private val getLocalAssociatedTasksUseCase: GetLocalAssociatedTasksUseCase,
    private val tasksTabCountRepository: TasksTabCountRepository
) {
    suspend operator fun invoke(networkEid: String, eid: String) {
        val response = taskService.deleteTask(networkEid, eid)
        // A non-2xx response throws HttpException, leaving the local tasks and the counts as they
        // were.
        if (!response.isSuccessful) throw HttpException(response)
        // Removes, by its own eid, each task that the associated-tasks use case finds locally for
        // eid.
        getLocalAssociatedTasksUseCase(eid).forEach { taskRepository.remove(it.eid) }
        tasksTabCountRepository.notifyChanged()
    }
}
