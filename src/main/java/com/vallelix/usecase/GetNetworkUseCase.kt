package com.vallelix.usecase

import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.storage.IDBHandler
import javax.inject.Inject

/** A network of the user, as stored on the device. */
class GetNetworkUseCase @Inject constructor(private val dbHandler: IDBHandler) {
    /** The stored network; one with no data but its eid when it is not stored. */
    fun getNetwork(networkEid: String): NetworkResponse = dbHandler.getNetwork(networkEid) ?: NetworkResponse(eid = networkEid)
}
