package com.vallelix.feature.tasks.usecase

import com.vallelix.feature.tasks.data.TaskRepository
import com.vallelix.module.data.model.api.response.TaskResponse
import com.vallelix.storage.IDBHandler
import javax.inject.Inject

/** Stores a task read or written on the server: its copies in the lists, and its people in the database. */
class SaveTaskUseCase @Inject constructor(private val taskRepository: TaskRepository, private val dbHandler: IDBHandler) {
    operator fun invoke(task: TaskResponse) {
        // The author and assignees are stored before the task itself.
        dbHandler.saveUsers(listOf(task.author) + task.assignees)
        taskRepository.update(task)
    }
}
