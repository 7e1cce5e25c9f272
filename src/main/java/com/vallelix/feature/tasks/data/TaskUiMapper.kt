/*
 * map turns one stored task into a list row. Its permission and icon flags depend on whether the
 * active user is the author or one of the assignees. taskType sorts the task into a group,
 * individual or personal kind. The avatar URLs are set to null here.
 */
package com.vallelix.feature.tasks.data

import com.vallelix.extensions.DATE_FORMATTER_MONTH_DAY_YEAR
import com.vallelix.module.data.model.api.response.TaskResponse
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import javax.inject.Inject

/** Turns the stored tasks into list rows for the signed-in user [activeUserEid]. */
class TaskUiMapper @Inject constructor() {

    fun map(task: TaskResponse, activeUserEid: String?): TaskUiModel.TaskItemUiModel {
        // The zoned due date text is moved to the device zone before formatting. The Date made
        // from it is the same instant.
        val due = task.dueDate?.let { ZonedDateTime.parse(it).withZoneSameInstant(ZoneId.systemDefault()) }
        val isAuthor = task.author.eid == activeUserEid
        val isAssignee = task.assignees.any { it.eid == activeUserEid }
        return TaskUiModel.TaskItemUiModel(
            eid = task.eid,
            title = task.title,
            isAllowedToChangeStatus = isAuthor || isAssignee,
            isCompleted = task.completed,
            firstAvatarUrl = null,
            secondAvatarUrl = null,
            assigneeCountText = task.assignees.size.takeIf { it > 1 }?.toString(),
            hasAttachments = task.attachments.isNotEmpty(),
            dueDate = due?.let { Date.from(it.toInstant()) },
            dueDateText = due?.format(DATE_FORMATTER_MONTH_DAY_YEAR),
            showMoreIcon = isAuthor,
            recipientGroupName = task.groupName,
            showSharedIcon = task.assignees.size > 1,
            taskType = taskType(task),
            isCreatedByActiveUser = isAuthor,
            authorName = task.author.fullName,
            isMultipleRecipientsForGroupTask = task.groupName != null && task.assignees.size > 1
        )
    }

    /**
     * The checks run in order: a group name wins even when other users are assigned. With author
     * A, assignees [A] give PERSONAL, [A, B] give INDIVIDUAL, and no assignees give PERSONAL.
     */
    fun taskType(task: TaskResponse) = when {
        task.groupName != null -> TaskType.GROUP
        task.assignees.any { it.eid != task.author.eid } -> TaskType.INDIVIDUAL
        else -> TaskType.PERSONAL
    }
}
