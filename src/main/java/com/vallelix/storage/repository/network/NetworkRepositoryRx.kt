/*
 * Exposes the active network in two ways: a stream that reloads the network record from the local
 * database each time the network update trigger fires, and a one-shot remote fetch. The stream
 * looks up the current network eid in shared storage and writes any feature toggles into both
 * toggle repositories as a side effect. It also suppresses repeated values. The fetch wraps a
 * callback-based Retrofit call in a Single.
 */
package com.vallelix.storage.repository.network

import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.api.webservice.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.util.SharedStorageUtils

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single

import javax.inject.Inject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class NetworkRepositoryRx @Inject constructor(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    private val sharedStorageUtils: SharedStorageUtils,
    private val featureToggleRepository: FeatureToggleRepository,
    @IoScheduler private val scheduler: Scheduler,
    private val featureToggleRepositoryCo: FeatureToggleRepositoryCo,
    private val api: VallelixService
) {

    fun observeActiveNetwork(): Observable<NetworkResponse> = dbUpdateTrigger.observe(DBUpdateTriggerIndex.Network)
        .observeOn(scheduler)
        .switchMap {
            // If no eid is stored or the database returns no row, None is emitted and filterSome
            // drops it, so the stream stays silent instead of emitting null.
            Observable.fromCallable<Optional<NetworkResponse>> {
                sharedStorageUtils.getNetworkEid()?.let {
                    dbHandler.getNetwork(it).toOptional()
                } ?: None
            }
        }
        .filterSome()
        .doOnNext { network: NetworkResponse ->
            network.features?.let { toggles ->
                featureToggleRepository.saveNetworkToggles(toggles)
                // Toggles are saved upstream of distinctUntilChanged, so they are rewritten on
                // every trigger even when the network equals the previous one.
                featureToggleRepositoryCo.saveNetworkToggles(toggles)
            }
        }
        .distinctUntilChanged()

    /**
     * enqueue sends the request asynchronously, and observeOn then moves the delivered result or
     * error onto the io scheduler.
     */
    fun getNetwork(networkEid: String): Single<NetworkResponse> = Single.create<NetworkResponse> { emitter ->
        api.getNetwork(networkEid).enqueue(object : Callback<NetworkResponse> {
            override fun onResponse(call: Call<NetworkResponse>, response: Response<NetworkResponse>) {
                val network = response.body()
                // A successful status with a null body, such as an empty 204, is treated as a
                // failure and wrapped in HttpException like a non-2xx response.
                if (response.isSuccessful && network != null) {
                    emitter.onSuccess(network)
                } else {
                    emitter.onError(HttpException(response))
                }
            }

            override fun onFailure(call: Call<NetworkResponse>, t: Throwable) {
                emitter.onError(t)
            }
        })
    }.observeOn(scheduler)
}
