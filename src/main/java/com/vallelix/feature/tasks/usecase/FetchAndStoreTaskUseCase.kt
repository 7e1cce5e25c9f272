package com.vallelix.feature.tasks.usecase

import com.vallelix.api.webservice.TaskService
import com.vallelix.feature.tasks.data.TaskRepository
import com.vallelix.module.data.model.api.response.TaskResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import javax.inject.Inject

/** One task: the stored copy at once (when there is one), then the server's, which is stored. */
class FetchAndStoreTaskUseCase @Inject constructor(
    private val taskService: TaskService,
    private val saveTaskUseCase: SaveTaskUseCase,
    private val taskRepository: TaskRepository
) {
    operator fun invoke(networkEid: String, eid: String): Flow<TaskResponse> = flow {
        // The stored copy goes out first so the screen fills without waiting. If getTask then
        // fails, the collector has already seen that copy.
        taskRepository.get(eid)?.let { emit(it) }
        val task = taskService.getTask(networkEid, eid)
        saveTaskUseCase(task)
        emit(task)
    }
}
