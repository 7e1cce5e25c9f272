package com.vallelix.storage.repository.search

import com.vallelix.usecase.model.SearchResultModel
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/** The last global search result of each network, so a screen coming back shows it without searching again. */
@Singleton
class GlobalSearchRepository @Inject constructor() {
    /**
     * One result per network. A new save replaces the last one, and nothing is ever removed.
     */
    private val results = ConcurrentHashMap<String, SearchResultModel>()

    fun save(networkEid: String, result: SearchResultModel) {
        results[networkEid] = result
    }

    fun lastResult(networkEid: String): SearchResultModel? = results[networkEid]
}
