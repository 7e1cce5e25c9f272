package com.vallelix.usecase

import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import javax.inject.Inject

/** Tells when a task was written (created, edited, deleted) after the call, so the task lists read again. */
class ListenForTaskUpdatesUseCase @Inject constructor(private val dbUpdateTrigger: DBUpdateTrigger) {
    /**
     * The first value the trigger flow gives is dropped, so collectors hear only of writes after
     * they start.
     */
    operator fun invoke(): Flow<Unit> = dbUpdateTrigger.getUpdateTriggerFlow(DBUpdateTriggerIndex.Tasks).drop(1)
}
