package com.vallelix.storage.repository.network

import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.asFlow
import com.vallelix.util.SharedStorageUtils
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/**
 * The coroutine face of [NetworkRepositoryRx]: the active network is the stored network whose eid
 * SharedStorageUtils holds.
 */
class NetworkRepositoryCo @Inject constructor(
    private val networkRepositoryRx: NetworkRepositoryRx,
    private val dbHandler: IDBHandler,
    private val sharedStorageUtils: SharedStorageUtils
) {
    /**
     * The active network now and after each change of the stored networks, as
     * [NetworkRepositoryRx.observeActiveNetwork] (which also saves its feature toggles). Emits nothing while no
     * network is active.
     */
    val activeNetworkFlow: Flow<NetworkResponse> = networkRepositoryRx.observeActiveNetwork().asFlow()

    /** The active network, read at once from the database; null when none is chosen or stored. */
    fun getActiveNetwork(): NetworkResponse? = sharedStorageUtils.getNetworkEid()?.let(dbHandler::getNetwork)
}
