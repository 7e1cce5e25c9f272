/*
 * Turns journey-list actions into list results. Subscriptions follow stored journeys from the
 * repository, and fetches run the fetch-and-store use case wrapped in loading updates. Each path
 * turns a thrown error into an Error result, so the merged stream keeps running.
 */
package com.vallelix.feature.journeys.list

import com.vallelix.feature.journeys.FetchAndStoreJourneysUseCase
import com.vallelix.feature.journeys.JourneysRepository
import com.vallelix.module.data.model.domain.JourneyStatus
import com.vallelix.viewmodel.rx.CoInteractor
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

class JourneyListInteractor @Inject constructor(
    private val fetchAndStoreJourneysUseCase: FetchAndStoreJourneysUseCase,
    private val journeysRepository: JourneysRepository
) : CoInteractor<JourneyListAction, JourneyListResult> {

    /**
     * flatMapLatest drops the previous repository stream when a newer SubscribeToData arrives,
     * while flatMapMerge lets several FetchJourneys run at once.
     */
    override fun actionProcessor(action: Flow<JourneyListAction>): Flow<JourneyListResult> =
        merge(
            action.filterIsInstance<JourneyListAction.SubscribeToData>()
                .flatMapLatest { getJourneysFlow(it.status, it.order) },
            action.filterIsInstance<JourneyListAction.FetchJourneys>()
                .flatMapMerge { fetchJourneys(it.offset, it.filter, it.order) }
        )

    internal fun getJourneysFlow(
        status: JourneyStatus? = null,
        order: JourneysRepository.Order = JourneysRepository.Order.ASCENDING
    ): Flow<JourneyListResult> = journeysRepository.getJourneysFlow(status, order)
        .map<_, JourneyListResult> {
            JourneyListResult.ShowJourneys(it)
        }.catch {
            // The flow completes after this, so stored journeys stop being observed until the next
            // SubscribeToData.
            emit(JourneyListResult.Error(it))
        }

    private fun fetchJourneys(page: Int = 0, filter: JourneyStatus?, order: JourneysRepository.Order): Flow<JourneyListResult> =
        flow {
            // Results arrive in this order: loading true, then HasMore from the use case, then
            // loading false. If execute throws, Error follows the true instead.
            emit(JourneyListResult.IsLoadingStateUpdated(true))
            emit(
                JourneyListResult.HasMore(
                    fetchAndStoreJourneysUseCase.execute(page, filter, order)
                )
            )
            emit(JourneyListResult.IsLoadingStateUpdated(false))
        }.catch {
            emit(JourneyListResult.Error(it))
        }
}
