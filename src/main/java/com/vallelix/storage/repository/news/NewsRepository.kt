/*
 * Provides a news list flow, filtered by status, that emits again whenever the global database
 * update trigger fires.
 */
package com.vallelix.storage.repository.news

import com.vallelix.dagger.IoDispatcher
import com.vallelix.module.data.model.domain.HasStatusModel
import com.vallelix.module.data.model.domain.NewsModel
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex

import javax.inject.Inject

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

class NewsRepository @Inject constructor(
    internal val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher
) {
    /**
     * The Global trigger means any database change re-runs the collector. distinctUntilChanged
     * drops lists equal to the last one, and flowOn moves trigger collection and the upstream work
     * onto the io dispatcher.
     */
    fun getNewsFlow(statuses: List<HasStatusModel.Status>): Flow<List<NewsModel>> =
        dbUpdateTrigger.getUpdateTriggerFlow(DBUpdateTriggerIndex.Global)
            .run { NewsListFlow(this, this@NewsRepository, statuses) }
            .distinctUntilChanged()
            .flowOn(ioDispatcher)
}
