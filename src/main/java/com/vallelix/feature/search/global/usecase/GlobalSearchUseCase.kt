package com.vallelix.feature.search.global.usecase

import com.vallelix.api.webservice.SearchService
import com.vallelix.storage.repository.search.GlobalSearchRepository
import com.vallelix.usecase.model.SearchItemType
import com.vallelix.usecase.model.SearchResultModel
import com.vallelix.util.Logger
import javax.inject.Inject

/**
 * The global search: runs the current query (of [searchQueryProvider]) over the whole network, for all types (the
 * first few hits of each) or a page of one type, and gives the user's earlier queries as suggestions. The last
 * result of the first page is kept in [searchRepository].
 */
class GlobalSearchUseCase @Inject constructor(
    private val searchService: SearchService,
    private val searchRepository: GlobalSearchRepository,
    private val searchQueryProvider: GlobalSearchQueryProvider,
    private val globalSearchMapper: GlobalSearchMapper,
    private val logger: Logger,
) {

    fun submitQuery(query: String) = searchQueryProvider.submit(query)

    /**
     * The query is read at call time. With no type the limit is null and the server decides how
     * many hits each type gets; with a type, PAGE_SIZE hits are fetched from offset.
     */
    suspend fun search(networkEid: String, type: SearchItemType? = null, offset: Int = 0): SearchResultModel {
        val query = searchQueryProvider.query.value
        return try {
            val limit = if (type == null) null else PAGE_SIZE
            val result = globalSearchMapper.map(query, type, searchService.search(networkEid, query, type?.name, offset, limit))
            // Only the first page is saved, so lastResult holds the start of a search and never a
            // later page.
            if (offset == 0) searchRepository.save(networkEid, result)
            result
        } catch (e: Exception) {
            logger.report("global search failed", e)
            throw e
        }
    }

    /**
     * Suggestions are for the trimmed query as it stands now.
     */
    suspend fun suggestions(networkEid: String): List<String> = searchService.getSuggestions(networkEid, searchQueryProvider.query.value)

    /** The first few hits of each type for the query typed so far (not remembered as a search). */
    suspend fun suggestedResults(networkEid: String): SearchResultModel =
        searchQueryProvider.query.value.let { globalSearchMapper.map(it, null, searchService.search(networkEid, it, null, 0, SUGGESTED_PER_TYPE)) }

    /**
     * Null when nothing was saved for this network.
     */
    fun lastResult(networkEid: String): SearchResultModel? = searchRepository.lastResult(networkEid)

    private companion object {
        const val PAGE_SIZE = 20
        const val SUGGESTED_PER_TYPE = 2
    }
}
