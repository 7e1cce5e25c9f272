package com.vallelix.storage.repository.news

import com.vallelix.storage.repository.ComposeRepository
import com.vallelix.storage.repository.ComposeMessage
import kotlinx.coroutines.flow.Flow
import javax.inject.Inject
import javax.inject.Singleton

/** News drafts; they are kept with the other drafts of the composer. */
@Singleton
class ComposeNewsRepository @Inject constructor(private val composeRepository: ComposeRepository) {
    /**
     * News drafts have no store of their own; they are read by eid from the composer's drafts.
     */
    fun getNewsByEidFlow(eid: String): Flow<ComposeMessage> = composeRepository.getMessageByEidFlow(eid)
}
