/*
 * Carries arguments to the task sort and filter pickers. Each to-function puts values into a
 * Bundle under fixed keys and wraps the bundle with an action id in TaskFilterDirections; each
 * picker's fromBundle reads the same keys back. Keys must match on both sides. A missing
 * collectionType makes fromBundle throw on the !!, while a missing Int reads as 0 and a missing
 * array reads as null.
 */
package com.vallelix.feature.tasks.filterselector

import android.os.Bundle
import androidx.navigation.NavArgs

// The arguments of the task filter pickers (taskSortScreen, taskStatusFilterScreen, taskDueDateFilterScreen,
// taskDueDateFilterScreenNew), written by TasksFragmentDirections and TaskSortFilterOptionsFragmentDirections.

data class TaskSortFragmentArgs(val sortByEnumOrdinal: Int, val sortDirectionEnumOrdinal: Int, val collectionType: String) : NavArgs {
    /**
     * The sort field and direction travel as enum ordinals, so reordering those enums changes what
     * a passed ordinal means.
     */
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = TaskSortFragmentArgs(
            bundle.getInt("sortByEnumOrdinal"), bundle.getInt("sortDirectionEnumOrdinal"), bundle.getString("collectionType")!!
        )
    }
}

data class TaskStatusFilterListFragmentArgs(val statusFilterEnumOrdinal: Int, val collectionType: String) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) =
            TaskStatusFilterListFragmentArgs(bundle.getInt("statusFilterEnumOrdinal"), bundle.getString("collectionType")!!)
    }
}

/**
 * This picker takes no collectionType, and its array is null when the key is absent.
 */
data class TaskDueDateFilterListFragmentArgs(val dueDateFilters: IntArray?) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = TaskDueDateFilterListFragmentArgs(bundle.getIntArray("dueDateFilters"))
    }
}

data class TaskDueDateFilterFragmentArgs(val dueDateFilter: Int, val collectionType: String, val dueDateCustomFilter: Array<String>?) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = TaskDueDateFilterFragmentArgs(
            bundle.getInt("dueDateFilter"), bundle.getString("collectionType")!!, bundle.getStringArray("dueDateCustomFilter")
        )
    }
}

/** The action to a picker, with its arguments. */
internal class TaskFilterDirections(override val actionId: Int, override val arguments: Bundle) : androidx.navigation.NavDirections

/**
 * Writes the three keys that TaskSortFragmentArgs.fromBundle reads.
 */
internal fun toTaskSortScreen(sortBy: Int, sortDirection: Int, collectionType: String) = TaskFilterDirections(
    nl.vallelix.spar.R.id.action_to_taskSortScreen,
    androidx.core.os.bundleOf("sortByEnumOrdinal" to sortBy, "sortDirectionEnumOrdinal" to sortDirection, "collectionType" to collectionType)
)

/**
 * The index is stored under the statusFilterEnumOrdinal key, which
 * TaskStatusFilterListFragmentArgs reads.
 */
internal fun toTaskStatusFilterScreen(statusFilterIndex: Int, collectionType: String) = TaskFilterDirections(
    nl.vallelix.spar.R.id.action_to_taskStatusFilterScreen,
    androidx.core.os.bundleOf("statusFilterEnumOrdinal" to statusFilterIndex, "collectionType" to collectionType)
)

/**
 * eids may be null: bundleOf stores the null under its key, and getStringArray then returns null.
 */
internal fun toTaskDueDateFilterScreenNew(ddfnIndex: Int, collectionType: String, eids: Array<String>?) = TaskFilterDirections(
    nl.vallelix.spar.R.id.action_to_taskDueDateFilterScreenNew,
    androidx.core.os.bundleOf("dueDateFilter" to ddfnIndex, "collectionType" to collectionType, "dueDateCustomFilter" to eids)
)

internal fun toTaskDueDateFilterScreen(dueDateFiltersIndexArray: IntArray) = TaskFilterDirections(
    nl.vallelix.spar.R.id.action_to_taskDueDateFilterScreen, androidx.core.os.bundleOf("dueDateFilters" to dueDateFiltersIndexArray)
)
