/*
 * Gives the tasks home's navigation actions as NavDirections. The sort-and-filter screen gets only
 * the collection type. The three picker actions pass their arguments to the shared builders in
 * filterselector, so their bundle keys are written in one place. The private constructor leaves
 * only the companion functions to call.
 */
package com.vallelix.feature.tasks.home

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.vallelix.feature.tasks.filterselector.TaskFilterDirections
import com.vallelix.feature.tasks.filterselector.toTaskDueDateFilterScreenNew
import com.vallelix.feature.tasks.filterselector.toTaskSortScreen
import com.vallelix.feature.tasks.filterselector.toTaskStatusFilterScreen
import nl.vallelix.spar.R

class TasksFragmentDirections private constructor() {
    companion object {
        /**
         * Only collectionType is put into the bundle, under that key.
         */
        fun actionTasksScreenToTaskSortAndFilterScreen(collectionType: String): NavDirections =
            TaskFilterDirections(R.id.action_tasksScreen_to_taskSortAndFilterScreen, bundleOf("collectionType" to collectionType))

        fun actionToTaskSortScreen(sortByEnumOrdinal: Int, sortDirectionEnumOrdinal: Int, collectionType: String): NavDirections =
            toTaskSortScreen(sortByEnumOrdinal, sortDirectionEnumOrdinal, collectionType)

        fun actionToTaskDueDateFilterScreenNew(dueDateFilter: Int, collectionType: String, dueDateCustomFilter: Array<String>?): NavDirections =
            toTaskDueDateFilterScreenNew(dueDateFilter, collectionType, dueDateCustomFilter)

        fun actionToTaskStatusFilterScreen(statusFilterEnumOrdinal: Int, collectionType: String): NavDirections =
            toTaskStatusFilterScreen(statusFilterEnumOrdinal, collectionType)
    }
}
