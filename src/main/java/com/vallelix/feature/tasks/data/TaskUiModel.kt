package com.vallelix.feature.tasks.data

import java.net.URL
import java.util.Date

/** A task as its kind is named to analytics and the composer: own, for one colleague, for a group. */
enum class TaskType(val type: String) {
    /**
     * The strings are what other code receives. Renaming an entry keeps them; changing a string
     * does not.
     */
    PERSONAL("personal"),
    INDIVIDUAL("individual"),
    GROUP("group")
}

/** The rows of a task list. */
sealed class TaskUiModel {
    data class TaskItemUiModel(
        val eid: String,
        val title: String,
        val translation: Translation? = null,
        val isAllowedToChangeStatus: Boolean,
        val isCompleted: Boolean,
        val firstAvatarUrl: String?,
        val secondAvatarUrl: String?,
        val assigneeCountText: String?,
        val hasAttachments: Boolean,
        val dueDate: Date?,
        val dueDateText: String?,
        val showMoreIcon: Boolean,
        val recipientGroupName: String?,
        val showSharedIcon: Boolean,
        val taskType: TaskType,
        val isCreatedByActiveUser: Boolean,
        val authorName: String?,
        val isMultipleRecipientsForGroupTask: Boolean
    ) : TaskUiModel() {
        data class Translation(val title: String)
    }

    /** The row that asks for feedback on tasks, at the end of a list. */
    data class TasksFeedbackUiModel(val url: URL) : TaskUiModel()
}

/** A file attached to a task. */
data class TaskFileAttachmentUiModel(val eid: String, val name: String, val mimeType: String?, val url: String?)

/** What the host does with a task. */
sealed class TaskOperation {
    data class Edit(val eid: String, val taskType: String) : TaskOperation()
}
