package com.vallelix.feature.tasks.home

import com.vallelix.module.data.model.api.response.TaskCountsResponse
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import javax.inject.Inject
import javax.inject.Singleton

/** The open-task counts shown on the tasks home's tabs; a written task tells them to be read again. */
@Singleton
class TasksTabCountRepository @Inject constructor(private val dbUpdateTrigger: DBUpdateTrigger) {
    /**
     * Null until the first save, so observers never see a made-up zero count.
     */
    private val counts = MutableStateFlow<TaskCountsResponse?>(null)

    fun save(counts: TaskCountsResponse) {
        this.counts.value = counts
    }

    /**
     * Nothing is emitted before the first save. The latest counts replay to a new collector, and
     * equal counts in a row are not repeated.
     */
    fun observe(): Flow<TaskCountsResponse> = counts.filterNotNull()

    /** Each write of a task, the current state first. */
    fun observeChanges(): Flow<Unit> = dbUpdateTrigger.getUpdateTriggerFlow(DBUpdateTriggerIndex.Tasks)

    /**
     * Wakes observeChanges(), which makes the tasks home read the counts again.
     */
    fun notifyChanged() = dbUpdateTrigger.trigger(DBUpdateTriggerIndex.Tasks)
}
