package com.vallelix.storage.repository.network

import com.vallelix.api.webservice.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.module.data.model.error.AuthenticationError
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import java.io.IOException
import java.net.SocketTimeoutException
import javax.inject.Inject
import retrofit2.HttpException

/**
 * Loads the signed-in user's networks for the network picker and stores them, with callbacks on the main
 * thread. Failures reach onError as [ApiError] (or [AuthenticationError]), so the picker can tell a missing
 * connection or a refused session from other errors. One network is fetched through [NetworkRepositoryRx].
 */
class NetworkRepository @Inject constructor(
    private val networkRepositoryRx: NetworkRepositoryRx,
    private val api: VallelixService,
    private val dbHandler: IDBHandler,
    @IoScheduler private val scheduler: Scheduler
) {

    /** Fetches the user's networks and stores them as the whole list. */
    fun getNetworks(onSuccess: (List<NetworkResponse>) -> Unit, onError: (Throwable) -> Unit) {
        // The blocking execute() runs on the IO scheduler through subscribeOn, never on the
        // caller's thread.
        Single.fromCallable {
            val response = api.getNetworks().execute()
            val networks = response.body()
            // A non-2xx answer or an empty body throws an HttpException, which toApiError maps by
            // status. An empty 200 gives UNKNOWN.
            if (!response.isSuccessful || networks == null) throw HttpException(response)
            networks
        }
            .subscribeOn(scheduler)
            .doOnSuccess(dbHandler::saveNetworks)
            .deliver(onSuccess, onError)
    }

    /** Fetches the network [networkEid] (e.g. the one just picked) and stores it. */
    fun getNetwork(networkEid: String, onSuccess: (NetworkResponse) -> Unit, onError: (Throwable) -> Unit) {
        // The network is stored before onSuccess runs, as in getNetworks.
        networkRepositoryRx.getNetwork(networkEid)
            .doOnSuccess(dbHandler::saveNetwork)
            .deliver(onSuccess, onError)
    }

    /**
     * The subscription is not kept anywhere, so the request runs to its end. Both callbacks run on
     * the main thread.
     */
    private fun <T : Any> Single<T>.deliver(onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
        observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSuccess(it) }, { onError(it.toApiError()) })
    }

    /**
     * The order matters: SocketTimeoutException is an IOException, so it must be matched first, or
     * a timeout would read as NO_CONNECTION.
     */
    private fun Throwable.toApiError(): Throwable = when (this) {
        is ApiError, is AuthenticationError -> this
        is HttpException -> ApiError(codeForStatus(code()), code(), message(), this)
        is SocketTimeoutException -> ApiError(ApiError.Code.SOCKET_TIMEOUT, null, message, this)
        // An interceptor's ApiError arrives wrapped in the IOException OkHttp fails the call with.
        is IOException -> (cause as? ApiError) ?: suppressed.filterIsInstance<ApiError>().firstOrNull()
            ?: ApiError(ApiError.Code.NO_CONNECTION, null, message, this)
        else -> this
    }

    /**
     * 503 is checked before the general >= 500 rule. So 502 gives SERVER_DOWN, 503 gives
     * DOWN_FOR_SCHEDULED_MAINTENANCE, and 400 gives UNKNOWN.
     */
    private fun codeForStatus(status: Int): ApiError.Code = when {
        status == 401 -> ApiError.Code.INVALID_TOKEN
        status == 403 -> ApiError.Code.FORBIDDEN
        status == 404 -> ApiError.Code.NOT_FOUND
        status == 422 -> ApiError.Code.VALIDATION_FAILED
        status == 503 -> ApiError.Code.DOWN_FOR_SCHEDULED_MAINTENANCE
        status >= 500 -> ApiError.Code.SERVER_DOWN
        else -> ApiError.Code.UNKNOWN
    }
}
