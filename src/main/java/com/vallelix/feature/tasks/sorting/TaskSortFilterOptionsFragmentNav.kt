/*
 * Navigation arguments and directions for the all-filters screen: the args read the list type from
 * a Bundle, and each direction passes its arguments unchanged to a builder in the filterselector
 * package.
 */
package com.vallelix.feature.tasks.sorting

import android.os.Bundle
import androidx.navigation.NavArgs
import androidx.navigation.NavDirections
import com.vallelix.feature.tasks.filterselector.toTaskDueDateFilterScreen
import com.vallelix.feature.tasks.filterselector.toTaskDueDateFilterScreenNew
import com.vallelix.feature.tasks.filterselector.toTaskStatusFilterScreen

/** The "all filters" screen's argument: the list's TaskRepository.TasksCollectionType value. */
data class TaskSortFilterOptionsFragmentArgs(val collectionType: String) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = TaskSortFilterOptionsFragmentArgs(bundle.getString("collectionType")!!)
    }
}

/**
 * The private constructor leaves the companion functions as the only way in.
 */
class TaskSortFilterOptionsFragmentDirections private constructor() {
    companion object {
        fun actionToTaskDueDateFilterScreen(dueDateFiltersIndexArray: IntArray): NavDirections =
            toTaskDueDateFilterScreen(dueDateFiltersIndexArray)

        fun actionToTaskDueDateFilterScreenNew(ddfnIndex: Int, collectionType: String, eids: Array<String>?): NavDirections =
            toTaskDueDateFilterScreenNew(ddfnIndex, collectionType, eids)

        fun actionToTaskStatusFilterScreen(statusFilterIndex: Int, collectionType: String): NavDirections =
            toTaskStatusFilterScreen(statusFilterIndex, collectionType)
    }
}
