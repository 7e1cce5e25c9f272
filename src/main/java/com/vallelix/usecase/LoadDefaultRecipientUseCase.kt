/*
 * Loads the network's groups, converts each to the domain model and picks the one whose eid
 * matches. That group becomes a recipient of network type when the group is the network, otherwise
 * of group type. The result is null when no group matches.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.GroupService
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.toModel
import javax.inject.Inject

/** The recipient a new update starts with: the group (or network) [recipientEid] names. */
class LoadDefaultRecipientUseCase @Inject constructor(private val groupService: GroupService) {
    suspend fun execute(networkEid: String, recipientEid: String): RecipientModel? =
        groupService.getGroups(networkEid, null, null).map { it.toModel() }.firstOrNull { it.eid == recipientEid }?.let {
            RecipientModel(it.eid, if (it.type == GroupType.NETWORK) RecipientModel.Type.NETWORK else RecipientModel.Type.GROUP, it.name)
        }
}
