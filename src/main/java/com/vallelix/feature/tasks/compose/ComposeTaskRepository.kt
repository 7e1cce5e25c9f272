package com.vallelix.feature.tasks.compose

import com.vallelix.storage.repository.ComposeMessage
import com.vallelix.storage.repository.ComposeRepository
import kotlinx.coroutines.flow.Flow
import javax.inject.Inject
import javax.inject.Singleton

/** Task drafts; they are kept with the other drafts of the composer. */
@Singleton
class ComposeTaskRepository @Inject constructor(private val composeRepository: ComposeRepository) {
    /**
     * Drafts are found by eid in the composer's store, so a task draft comes back as a
     * ComposeMessage.
     */
    fun getTaskByEidFlow(eid: String): Flow<ComposeMessage> = composeRepository.getMessageByEidFlow(eid)
}
