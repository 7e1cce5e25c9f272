package com.vallelix.feature.journeys

import com.vallelix.module.data.model.domain.JourneyStatus
import javax.inject.Inject

/** Fetches a page of the user's journeys into the repository; answers whether more pages exist. */
class FetchAndStoreJourneysUseCase @Inject constructor(private val journeysRepository: JourneysRepository) {

    suspend fun execute(page: Int, filter: JourneyStatus?, order: JourneysRepository.Order): Boolean =
        journeysRepository.fetchJourneys(page, filter, order, PAGE_SIZE)

    companion object {
        // Five journeys per page. The repository treats page 0 as the start of a list.
        const val PAGE_SIZE = 5
    }
}
