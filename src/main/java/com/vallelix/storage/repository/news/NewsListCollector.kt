package com.vallelix.storage.repository.news

import com.vallelix.module.data.model.domain.HasStatusModel
import com.vallelix.module.data.model.domain.NewsModel
import kotlinx.coroutines.flow.FlowCollector

/** On each database trigger, reads the stored news with one of [statuses] and hands them to [downstream]. */
class NewsListCollector(
    private val downstream: FlowCollector<List<NewsModel>>,
    private val repository: NewsRepository,
    private val statuses: List<HasStatusModel.Status>
) : FlowCollector<Unit> {
    /**
     * The trigger's value carries nothing. Each trigger reads the database again, so the list is
     * always the stored state.
     */
    override suspend fun emit(value: Unit) = downstream.emit(repository.dbHandler.getNews(statuses))
}
