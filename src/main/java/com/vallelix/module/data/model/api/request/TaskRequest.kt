package com.vallelix.module.data.model.api.request

/** A new or edited task; [assigneeEids] empty means the author's own task. */
data class TaskRequest(
    val title: String,
    val description: String?,
    val dueDate: String?,
    val assigneeEids: List<String>
)

/**
 * Body of a status change; completed false reopens the task.
 */
data class TaskStatusRequest(val completed: Boolean)
