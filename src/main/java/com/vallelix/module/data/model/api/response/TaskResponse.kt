package com.vallelix.module.data.model.api.response

/** A task as the API returns it; dates are ISO-8601 date-times. */
data class TaskResponse(
    val eid: String = "",
    val title: String = "",
    val description: String? = null,
    val dueDate: String? = null,
    val createdAt: String? = null,
    val completed: Boolean = false,
    val author: UserResponse = UserResponse(),
    val assignees: List<UserResponse> = emptyList(),
    val groupName: String? = null,
    val tags: List<String> = emptyList(),
    val attachments: List<TaskAttachmentResponse> = emptyList()
)

/**
 * mimeType and url may both be absent, so a caller has to cope with an attachment it can neither
 * show nor open.
 */
data class TaskAttachmentResponse(val eid: String = "", val name: String = "", val mimeType: String? = null, val url: String? = null)

/** The number of open tasks in each list. */
data class TaskCountsResponse(val myTasks: Int = 0, val otherTasks: Int = 0)
