/*
 * Drives the global search screen across all types. While the user types, subscribe collects the
 * shared query and shows suggestions. A submitted query goes through search, which shows the hits
 * grouped by type with filter pills, "show all" rows and a feedback row. submitted holds the
 * submitted text so the query change it causes does not bring suggestions back. searchJob is
 * shared by suggest and search, so a new query always cancels the work already running. Navigation
 * and scrolling are emitted as one-shot events in the state.
 */
package com.vallelix.feature.search.global.results

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.feature.search.global.FilterPillUiModel
import com.vallelix.feature.search.global.GlobalSearchFeedbackUiModel
import com.vallelix.feature.search.global.GlobalSearchUiMapper
import com.vallelix.feature.search.global.SearchItemUiModel
import com.vallelix.feature.search.global.SearchNavigation
import com.vallelix.feature.search.global.SearchQueryHeaderUiModel
import com.vallelix.feature.search.global.SearchScrollContext
import com.vallelix.feature.search.global.SearchSuggestionUiModel
import com.vallelix.feature.search.global.SearchUiModel
import com.vallelix.feature.search.global.usecase.GlobalSearchQueryProvider
import com.vallelix.feature.search.global.usecase.GlobalSearchUseCase
import com.vallelix.module.data.model.domain.LocalizedGroupType
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.usecase.GetFeedbackFormUrlUseCase
import com.vallelix.usecase.model.FilterModel
import com.vallelix.usecase.model.GenericGroup
import com.vallelix.usecase.model.SearchItemType
import com.vallelix.usecase.model.SearchResultModel
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** What the global search's results screen shows: suggestions while typing, or the results of a submitted query. */
data class GlobalSearchResultsState(
    val isLoading: Boolean = false,
    val searchResults: Results = Results(emptyList(), Results.Type.SUGGESTION),
    val filterPills: List<FilterPillUiModel> = emptyList(),
    val scrollToSearchResult: OneShot<SearchScrollContext> = OneShot.empty(),
    val error: Throwable? = null,
    val isInitialScreen: Boolean = true,
    val isEmptyContent: Boolean = false,
    val showSnackbar: OneShot<String> = OneShot.empty(),
    val requestStoragePermission: OneShot<Unit> = OneShot.empty(),
    val navigateTo: OneShot<SearchNavigation> = OneShot.empty(),
) {
    /**
     * The list rows, and whether they are suggestions or results.
     */
    data class Results(val result: List<SearchUiModel>, val type: Type) {
        enum class Type { SUGGESTION, RESULT }
    }
}

/** The network's word for its units of [id] ("business_unit", "department") as a group kind, else [default]. */
fun NetworkRepositoryCo.localizedGroup(id: String, default: LocalizedGroupType): GenericGroup {
    // Finds the network's name for the group type with this id and turns spaces into underscores.
    // "Business Unit" becomes "Business_Unit".
    val name = getActiveNetwork()?.groupTypes?.firstOrNull { it.id == id }?.name?.replace(' ', '_')
    // The match against the enum names ignores case. [default] is used when there is no active
    // network, no such group type, or no matching name.
    return GenericGroup.Organizational(LocalizedGroupType.values().firstOrNull { it.name.equals(name, true) } ?: default)
}

/**
 * The global search (all types): the query typed so far gives suggestions (earlier queries and the first hits), a
 * submitted one the results by type with a filter chip per type, "show all" rows and the feedback row.
 */
class GlobalSearchResultsViewModel @Inject constructor(
    private val globalSearchUseCase: GlobalSearchUseCase,
    private val searchQueryProvider: GlobalSearchQueryProvider,
    private val uiMapper: GlobalSearchUiMapper,
    private val networkRepositoryCo: NetworkRepositoryCo,
    private val getFeedbackFormUrlUseCase: GetFeedbackFormUrlUseCase,
) : ViewModel() {

    private val state = MutableLiveData(GlobalSearchResultsState())
    private var subscription: Job? = null
    private var searchJob: Job? = null
    /**
     * The trimmed submitted query. The collector skips an emission equal to it.
     */
    private var submitted: String? = null
    /**
     * Set by load or subscribe. Calling submitQuery before either of them throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var networkEid: String

    fun observeUiState(owner: LifecycleOwner, observer: Observer<GlobalSearchResultsState>) = state.observe(owner, observer)

    private fun update(change: GlobalSearchResultsState.() -> GlobalSearchResultsState) {
        state.value = state.value!!.change()
    }

    /**
     * Both are getters, so they read the active network again on every use.
     */
    private val businessUnit get() = networkRepositoryCo.localizedGroup("business_unit", LocalizedGroupType.BUSINESS_UNIT)
    private val department get() = networkRepositoryCo.localizedGroup("department", LocalizedGroupType.DEPARTMENT)

    /** Searches the current query again (the first load and the retry); a blank one shows the initial screen. */
    fun load(networkEid: String) {
        this.networkEid = networkEid
        val query = searchQueryProvider.query.value
        // A blank query resets the screen to its initial state.
        if (query.isBlank()) update { GlobalSearchResultsState() } else search(networkEid, query)
    }

    /** Follows the typed query (see [typeQuery]) with suggestions until it is submitted. */
    fun subscribe(networkEid: String) {
        this.networkEid = networkEid
        // Only the first call starts a collector. Later calls only update the field, and the
        // collector keeps using the networkEid of the first call.
        if (subscription != null) return
        subscription = viewModelScope.launch {
            // drop(1) skips the value the StateFlow already holds, so subscribing does not bring
            // up suggestions for the old query.
            searchQueryProvider.query.drop(1).collect { query ->
                if (query == submitted) return@collect
                // Once the text changes, the submitted value is cleared, so typing that text again
                // later brings suggestions.
                submitted = null
                searchJob?.cancel()
                // Suggestions run as a child of the subscription, and a new keystroke cancels them
                // through searchJob.
                if (query.isBlank()) update { GlobalSearchResultsState() } else searchJob = launch { suggest(networkEid, query) }
            }
        }
    }

    /** "Search for" the query and the user's earlier queries that start with it, then its first hits of each type. */
    private suspend fun suggest(networkEid: String, query: String) {
        try {
            // The typed query already heads the list, so it is removed from the earlier queries.
            val earlier = globalSearchUseCase.suggestions(networkEid).filter { it != query }
            val hits = globalSearchUseCase.suggestedResults(networkEid).items.map { SearchSuggestionUiModel(uiMapper.mapToSearchItemUiModel(it)) }
            val rows = listOf(SearchQueryHeaderUiModel(query)) + earlier.map(::SearchQueryHeaderUiModel) + hits
            update { copy(isLoading = false, error = null, isInitialScreen = false, isEmptyContent = false, searchResults = GlobalSearchResultsState.Results(rows, GlobalSearchResultsState.Results.Type.SUGGESTION)) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the old rows stay, and only the error is set.
            update { copy(error = e) }
        }
    }

    /** The text typed so far (not yet submitted). */
    fun typeQuery(query: String) = globalSearchUseCase.submitQuery(query)

    fun submitQuery(query: String) {
        // Trimmed the same way the query provider trims, so the collector's equality check
        // matches.
        submitted = query.trim()
        globalSearchUseCase.submitQuery(query)
        search(networkEid, submitted!!)
    }

    private fun search(networkEid: String, query: String) {
        // Also set on the load path, so a retry marks that query as submitted too.
        submitted = query
        searchJob?.cancel()
        update { copy(isLoading = true, error = null) }
        searchJob = viewModelScope.launch {
            try {
                val result = globalSearchUseCase.search(networkEid)
                val rows = rows(result)
                update {
                    copy(
                        isLoading = false, isInitialScreen = false, isEmptyContent = result.items.isEmpty(),
                        searchResults = GlobalSearchResultsState.Results(rows, GlobalSearchResultsState.Results.Type.RESULT),
                        filterPills = result.filters.map { uiMapper.mapToFilterPill(it, businessUnit, department) },
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                update { copy(isLoading = false, error = e) }
            }
        }
    }

    /** Each type's heading, first hits and "show all" (when it has more), then the feedback row. */
    private fun rows(result: SearchResultModel): List<SearchUiModel> {
        // Each type's total from the filters. The "all" filter is of another class and is left
        // out.
        val counts = result.filters.filterIsInstance<FilterModel.SearchFilterModel>().associate { it.type to it.numberOfHits }
        // groupBy keeps the order in which each type first appears among the hits.
        val rows = result.items.map(uiMapper::mapToSearchItemUiModel).groupBy { it.searchItemType }.flatMap { (uiType, items) ->
            val type = SearchItemType.valueOf(uiType.name)
            // A type with no filter uses the number of hits shown as its count.
            val count = counts[type] ?: items.size
            listOf(uiMapper.mapToTitleSectionUiModel(type, count, businessUnit, department)) + items +
                listOfNotNull(uiMapper.mapToShowAllSectionUiModel(type, count, businessUnit, department).takeIf { count > items.size })
        }
        // The feedback row is added only after result rows, and only when a feedback URL exists.
        return rows + listOfNotNull(GlobalSearchFeedbackUiModel.takeIf { rows.isNotEmpty() && getFeedbackFormUrlUseCase() != null })
    }

    /** Scrolls to the chosen type's section ("all": the top). */
    fun selectFilter(pill: FilterPillUiModel) = update { copy(scrollToSearchResult = OneShot(SearchScrollContext(pill.type))) }

    fun navigateToDetail(model: SearchItemUiModel, networkEid: String) =
        update { copy(navigateTo = OneShot(SearchNavigation.of(model))) }

    fun navigateToDrilldown(type: SearchItemUiModel.SearchItemType) =
        update { copy(navigateTo = OneShot(SearchNavigation.AllResults(type, searchQueryProvider.query.value))) }

    fun navigateToFeedback() {
        // Without a feedback URL, nothing happens.
        getFeedbackFormUrlUseCase()?.let { url -> update { copy(navigateTo = OneShot(SearchNavigation.Feedback(url))) } }
    }
}
