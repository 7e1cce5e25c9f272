package com.vallelix.feature.tasks.sorting

import com.vallelix.dagger.IoDispatcher
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import javax.inject.Inject

/** The task list's sort and filter choices, stored per network in the database. */
class TaskSortAndFilterRepository @Inject constructor(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher
) {
    /** Forgets every stored choice, e.g. when another network is opened. */
    suspend fun reset() = withContext(ioDispatcher) {
        dbHandler.deleteTaskSortAndFilterOptions()
    }
}
