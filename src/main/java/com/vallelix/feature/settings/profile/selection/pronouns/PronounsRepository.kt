package com.vallelix.feature.settings.profile.selection.pronouns

import com.vallelix.api.webservice.UserService
import com.vallelix.module.data.model.api.response.PronounsResponse
import com.vallelix.util.SharedStorageUtils
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The pronouns offered in a network (the open one when none is named). */
class PronounsRepository @Inject constructor(
    private val userService: UserService,
    private val sharedStorageUtils: SharedStorageUtils,
) {
    /** Emits the options once; a network without an answer gives none (the flow ends empty). */
    fun getPronounsListFlow(networkEid: String?): Flow<List<PronounsResponse.Options>> = flow {
        // A named network wins over the stored one. With neither, the flow ends without emitting.
        val eid = networkEid ?: sharedStorageUtils.networkEid ?: return@flow
        // A failed request is not passed on: collectors see an empty flow, not an error.
        val options = runCatching { userService.getPronouns(eid).options }.getOrNull() ?: return@flow
        emit(options)
    }
}
