/*
 * Runs the server call, then saves the server's TaskResponse locally, then notifies the tab
 * counts, and returns that same response. An exception at any step stops the steps after it.
 */
package com.vallelix.feature.tasks.usecase

import com.vallelix.api.webservice.TaskService
import com.vallelix.feature.tasks.compose.ComposeTaskRepository
import com.vallelix.feature.tasks.home.TasksTabCountRepository
import com.vallelix.module.data.model.api.request.TaskRequest
import com.vallelix.module.data.model.api.response.TaskResponse
import com.vallelix.storage.IDBHandler
import com.vallelix.usecase.uploader.CloneAttachmentUseCase
import com.vallelix.util.SharedStorageUtils
import javax.inject.Inject

/** Creates a task ([eid] null) or saves the edit of task [eid] on the server, and stores the answer. */
class ComposeTaskUseCase @Inject constructor(
    private val taskService: TaskService,
    private val dbHandler: IDBHandler,
    private val sharedStorageUtils: SharedStorageUtils,
    private val saveTaskUseCase: SaveTaskUseCase,
    private val tasksTabCountRepository: TasksTabCountRepository,
    private val composeTaskRepository: ComposeTaskRepository,
    private val cloneAttachmentUseCase: CloneAttachmentUseCase
) {
    suspend operator fun invoke(eid: String?, request: TaskRequest): TaskResponse {
        // Without a network eid it throws IllegalStateException with "No network" before any
        // request is sent.
        val networkEid = checkNotNull(sharedStorageUtils.networkEid) { "No network" }
        val task = if (eid == null) taskService.createTask(networkEid, request) else taskService.editTask(networkEid, eid, request)
        // The stored copy comes from the server's answer, not from the request.
        saveTaskUseCase(task)
        tasksTabCountRepository.notifyChanged()
        return task
    }
}
