/*
 * Loads one search type's hits page by page for the shared query, for the drilldown screen. start
 * records the network and type and loads from offset 0. loadMore asks for the next offset, and
 * load merges each page under a fresh heading that carries the type's hit count. Each load cancels
 * the one before it, so only the latest request writes to the state. A blank query resets the
 * state to its defaults instead of searching.
 */
package com.vallelix.feature.search.global.drilldown

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.feature.search.global.GlobalSearchUiMapper
import com.vallelix.feature.search.global.SearchItemUiModel
import com.vallelix.feature.search.global.SearchNavigation
import com.vallelix.feature.search.global.SearchUiModel
import com.vallelix.feature.search.global.results.localizedGroup
import com.vallelix.feature.search.global.usecase.GlobalSearchQueryProvider
import com.vallelix.feature.search.global.usecase.GlobalSearchUseCase
import com.vallelix.module.data.model.domain.LocalizedGroupType
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.usecase.model.FilterModel
import com.vallelix.usecase.model.SearchItemType
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** One type's hits in full (its heading, then the hits page by page); a blank query shows none. */
data class GlobalSearchDrilldownState(
    val isLoading: Boolean = false,
    val items: List<SearchUiModel> = emptyList(),
    val hasMore: Boolean = false,
    val error: Throwable? = null,
    val navigateTo: OneShot<SearchNavigation> = OneShot.empty(),
)

/** The global search's list of one type, for the shared query. */
class GlobalSearchDrilldownViewModel @Inject constructor(
    private val globalSearchUseCase: GlobalSearchUseCase,
    private val searchQueryProvider: GlobalSearchQueryProvider,
    private val uiMapper: GlobalSearchUiMapper,
    private val networkRepositoryCo: NetworkRepositoryCo,
) : ViewModel() {

    /**
     * Always holds a value, which lets update read it with `!!`.
     */
    private val state = MutableLiveData(GlobalSearchDrilldownState())
    private var networkEid: String? = null
    private var type: SearchItemType? = null
    /**
     * The load in flight, kept so the next load can cancel it.
     */
    private var job: Job? = null

    fun observeUiState(owner: LifecycleOwner, observer: Observer<GlobalSearchDrilldownState>) = state.observe(owner, observer)

    /**
     * Applies a change to the current state on the calling thread. Every write goes through here.
     */
    private fun update(change: GlobalSearchDrilldownState.() -> GlobalSearchDrilldownState) {
        state.value = state.value!!.change()
    }

    /** Shows [type]'s hits in [networkEid] for the current query. */
    fun start(networkEid: String, type: SearchItemUiModel.SearchItemType) {
        this.networkEid = networkEid
        // Maps the UI type to the use-case type by enum name. A name with no match throws
        // IllegalArgumentException.
        this.type = SearchItemType.valueOf(type.name)
        load(0)
    }

    /** A new query (null clears the list). */
    fun submitQuery(query: String?) {
        // The use case trims the query before storing it. Null becomes "", which load treats as
        // blank.
        globalSearchUseCase.submitQuery(query.orEmpty())
        load(0)
    }

    fun loadMore() {
        val current = state.value!!
        // Only hit rows count toward the offset; the heading row does not. A heading and 20 hits
        // give offset 20.
        if (!current.isLoading && current.hasMore) load(current.items.count { it is SearchItemUiModel })
    }

    /** Loads the page from [offset] (0: the list anew); the heading carries the type's count. */
    fun load(offset: Int) {
        // Before start, both values are null and load does nothing.
        val networkEid = networkEid ?: return
        val type = type ?: return
        // Cancelling here stops an older page from landing after a newer request.
        job?.cancel()
        if (searchQueryProvider.query.value.isBlank()) {
            update { GlobalSearchDrilldownState() }
            return
        }
        // Keeps the current items while loading and clears any earlier error.
        update { copy(isLoading = true, error = null) }
        job = viewModelScope.launch {
            try {
                val result = globalSearchUseCase.search(networkEid, type, offset)
                // The type's total comes from its filter. It is 0 when the response has no filter
                // for the type.
                val count = result.filters.filterIsInstance<FilterModel.SearchFilterModel>().firstOrNull { it.type == type }?.numberOfHits ?: 0
                val heading = uiMapper.mapToTitleSectionUiModel(type, count,
                    networkRepositoryCo.localizedGroup("business_unit", LocalizedGroupType.BUSINESS_UNIT),
                    networkRepositoryCo.localizedGroup("department", LocalizedGroupType.DEPARTMENT))
                val hits = result.items.map(uiMapper::mapToSearchItemUiModel)
                // Offset 0 replaces the list. Otherwise the old heading is dropped and the new
                // page goes after the old hits. With a heading, 20 old hits and 20 new ones, the
                // list becomes the new heading plus 40 hits.
                update { copy(isLoading = false, hasMore = result.hasMore, items = listOf(heading) + (if (offset == 0) emptyList() else items.drop(1)) + hits) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a replaced load never shows up as an error.
                throw e
            } catch (e: Exception) {
                // An error keeps the items already shown.
                update { copy(isLoading = false, error = e) }
            }
        }
    }

    fun navigateToDetail(model: SearchItemUiModel) = update { copy(navigateTo = OneShot(SearchNavigation.of(model))) }
}
