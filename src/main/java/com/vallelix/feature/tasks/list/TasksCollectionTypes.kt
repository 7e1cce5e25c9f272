package com.vallelix.feature.tasks.list

import com.vallelix.feature.tasks.data.TaskRepository

/** The list fragment's collection type of a repository collection type. */
fun TaskRepository.TasksCollectionType.fromSharedTaskCollectionType(): TasksListFragment.TasksCollectionType = when (this) {
    // OTHER_TASKS maps to OTHER. The names differ, so the mapping goes by case and not by name.
    TaskRepository.TasksCollectionType.MY_TASKS -> TasksListFragment.TasksCollectionType.MY_TASKS
    TaskRepository.TasksCollectionType.OTHER_TASKS -> TasksListFragment.TasksCollectionType.OTHER
}
