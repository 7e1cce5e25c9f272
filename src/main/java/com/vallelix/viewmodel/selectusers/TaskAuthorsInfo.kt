package com.vallelix.viewmodel.selectusers

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Who may be picked as a task's author; passed through the user picker to the tasks' lists. */
@Parcelize
data class TaskAuthorsInfo(
    val isExternalUserEnabled: Boolean = false,
    val amIPrivilegedToEditTasks: Boolean = false,
) : Parcelable
