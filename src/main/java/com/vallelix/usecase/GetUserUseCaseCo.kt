package com.vallelix.usecase

import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import javax.inject.Inject

/** A user of the network as stored locally (null when not stored), again after each change of the stored users. */
class GetUserUseCaseCo @Inject constructor(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger
) {
    /**
     * networkEid stays in the signature, but the user is looked up by eid alone. The user is read
     * again on each emission of the Users trigger.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getUserFlow(networkEid: String, eid: String): Flow<UserResponse?> =
        dbUpdateTrigger.getUpdateTriggerFlow(DBUpdateTriggerIndex.Users).map { dbHandler.getUser(eid) }
}
