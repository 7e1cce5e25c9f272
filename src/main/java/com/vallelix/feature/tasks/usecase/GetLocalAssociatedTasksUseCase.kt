package com.vallelix.feature.tasks.usecase

import com.vallelix.feature.tasks.data.TaskRepository
import com.vallelix.module.data.model.api.response.TaskResponse
import javax.inject.Inject

/** The stored tasks that go with task [eid] (its copies in the lists). */
class GetLocalAssociatedTasksUseCase @Inject constructor(private val taskRepository: TaskRepository) {
    /**
     * Holds at most one task, and is empty when the task isn't stored.
     */
    operator fun invoke(eid: String): List<TaskResponse> = listOfNotNull(taskRepository.get(eid))
}
