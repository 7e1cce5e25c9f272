package com.vallelix.feature.legaldocuments.usecase

import com.vallelix.api.webservice.VallelixServiceCo
import com.vallelix.dagger.MainDispatcher
import com.vallelix.module.data.model.api.response.TermsResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import javax.inject.Inject

/** Fetches the terms and conditions currently in force in a network; the listener is called on the main thread. */
class GetTermsAndConditionsUseCase @Inject constructor(
    private val api: VallelixServiceCo,
    @MainDispatcher private val mainDispatcher: CoroutineDispatcher
) {
    /**
     * Exactly one of these runs for each getRecentTerms call.
     */
    interface Listener {
        fun onSuccess(currentTerms: TermsResponse)
        fun onFailure()
    }

    fun getRecentTerms(networkEid: String, listener: Listener) {
        // Each call gets its own scope, not bound to any lifecycle, so the listener is called even
        // when its caller has gone away.
        CoroutineScope(SupervisorJob() + mainDispatcher).launch {
            val terms = try {
                getRecentTerms(networkEid)
            } catch (e: CancellationException) {
                // Cancellation is passed on, so neither listener method runs.
                throw e
            } catch (e: Exception) {
                // Any other failure reaches the listener as onFailure, without its cause.
                null
            }
            if (terms != null) listener.onSuccess(terms) else listener.onFailure()
        }
    }

    /** The same, for callers in a coroutine; failures are thrown as Retrofit raises them. */
    suspend fun getRecentTerms(networkEid: String): TermsResponse = api.getTerms(networkEid)
}
