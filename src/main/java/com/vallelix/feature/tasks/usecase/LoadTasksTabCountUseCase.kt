package com.vallelix.feature.tasks.usecase

import com.vallelix.api.webservice.TaskService
import com.vallelix.feature.tasks.home.TasksTabCountRepository
import javax.inject.Inject

/** Reads the open-task counts of the two tabs and stores them. */
class LoadTasksTabCountUseCase @Inject constructor(
    private val taskService: TaskService,
    private val tasksTabCountRepository: TasksTabCountRepository
) {
    /**
     * Nothing is stored if the server call throws.
     */
    suspend operator fun invoke(networkEid: String) = tasksTabCountRepository.save(taskService.getTaskCounts(networkEid))
}
