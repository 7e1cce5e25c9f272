/*
 * Builds a cold flow of news lists. Each collection subscribes to the update trigger and passes
 * every signal to a NewsListCollector, along with the downstream collector, the repository and the
 * status filter.
 */
package com.vallelix.storage.repository.news

import com.vallelix.module.data.model.domain.HasStatusModel
import com.vallelix.module.data.model.domain.NewsModel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NewsListFlow(
    private val updateTriggerFlow: Flow<Unit>,
    private val repository: NewsRepository,
    private val statuses: List<HasStatusModel.Status>
) : Flow<List<NewsModel>> {

    override suspend fun collect(collector: FlowCollector<List<NewsModel>>) {
        updateTriggerFlow.collect(NewsListCollector(collector, repository, statuses))
    }
}
