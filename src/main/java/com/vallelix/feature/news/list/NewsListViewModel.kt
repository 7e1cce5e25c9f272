package com.vallelix.feature.news.list

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.webservice.NewsService
import com.vallelix.dagger.IoDispatcher
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.domain.HasStatusModel
import com.vallelix.module.data.model.domain.RecipientGroupModel
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.news.NewsRepository
import com.vallelix.usecase.news.ListenForNewsUpdateUseCase
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The news list: reads pages of the news of the chosen statuses from the server into the database and shows the
 * stored ones; knows where new news goes and whether the user may write news.
 */
class NewsListViewModel @Inject constructor(
    private val newsService: NewsService,
    private val newsRepository: NewsRepository,
    private val dbHandler: IDBHandler,
    private val newsUpdateUseCase: ListenForNewsUpdateUseCase,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * Starts with a default state, so the !! in current never fails.
     */
    private val state = MutableLiveData(NewsListState())
    private val current get() = state.value!!
    /**
     * Set by init; a fetch or recipient load before init throws, because the field is still unset.
     */
    private lateinit var networkEid: String
    /**
     * Statuses the next fetch asks for; setFilterState changes them without reading again.
     */
    private var statuses = listOf(HasStatusModel.Status.PUBLISHED)
    /**
     * Statuses of the running data subscription; null until the first one.
     */
    private var subscribed: List<HasStatusModel.Status>? = null
    private var dataJob: Job? = null
    private var alertsJob: Job? = null
    private var fetchJob: Job? = null

    fun observeUiState(owner: LifecycleOwner, observer: Observer<NewsListState>) = state.observe(owner, observer)

    private fun update(change: NewsListState.() -> NewsListState) {
        state.value = current.change()
    }

    fun init(networkEid: String) {
        this.networkEid = networkEid
    }

    fun onFilterSelected(filter: NewsListFilterState) = update { copy(filterState = filter) }

    fun setFilterState(statuses: List<HasStatusModel.Status>) {
        this.statuses = statuses
    }

    /** Shows the stored news of [statuses] as they change; nothing new when they are the ones shown. */
    fun subscribeToData(statuses: List<HasStatusModel.Status>) {
        // Equal lists (same statuses in the same order) keep the running subscription.
        if (statuses == subscribed) return
        subscribed = statuses
        // Only one database flow may feed newsList, so the old one stops first.
        dataJob?.cancel()
        dataJob = viewModelScope.launch {
            newsRepository.getNewsFlow(statuses).collect { update { copy(newsList = it) } }
        }
    }

    fun subscribeToNewsLiveAlerts() {
        // Subscribes once per view model; later calls do nothing.
        if (alertsJob != null) return
        alertsJob = viewModelScope.launch {
            newsUpdateUseCase.updates.collect { update { copy(updateEvent = OneShot(it.eventType)) } }
        }
    }

    /** Reads the first page again. */
    fun fetchNews() = fetch(0)

    /** Reads the page after the news shown. */
    fun loadMore() = fetch(current.newsList.size)

    /**
     * Offset counts the news already shown; for example, 20 shown asks for news 20 to 29 with
     * PAGE_SIZE 10.
     */
    private fun fetch(offset: Int) {
        // Captured now, so a filter change during the request does not change what is saved.
        val statuses = statuses
        // A new fetch replaces a running one; for example, a refresh cancels a pending load-more.
        fetchJob?.cancel()
        update { copy(isLoading = true) }
        fetchJob = viewModelScope.launch {
            try {
                // Statuses go to the server as comma-joined names, for example DRAFT,DUPLICATED.
                val page = newsService.getNews(networkEid, statuses.joinToString(",") { it.name }, offset, PAGE_SIZE)
                // The page is not put in state here; stored news reach newsList through
                // subscribeToData's flow.
                withContext(ioDispatcher) { dbHandler.saveNews(statuses, page.items, offset) }
                update { copy(isLoading = false, hasMore = page.hasMore) }
            } catch (e: Exception) {
                // Cancellation by a newer fetch or a cleared view model passes through rather than
                // showing as an error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                update { copy(isLoading = false, error = OneShot(e)) }
            }
        }
    }

    fun openFilters() = update { copy(openFilters = OneShot(Unit)) }

    fun navigateToComposeNews() = update { copy(onNavigateToComposeNews = OneShot(Unit)) }

    fun navigateToEditNews(newsEid: String) = update { copy(onNavigateToEditNews = OneShot(NewsListState.EditNews(newsEid))) }

    /**
     * Clears the recipient, so composing has no default until loadDefaultRecipient answers.
     */
    fun initRecipient() = update { copy(recipientGroupModel = null, isSingleRecipient = false) }

    /** The first group the user may post news to (the network) is the default; none means no writing news. */
    fun loadDefaultRecipient() {
        viewModelScope.launch {
            try {
                val groups = newsService.getNewsRecipients(networkEid)
                update {
                    copy(
                        recipientGroupModel = groups.firstOrNull()?.let { RecipientGroupModel(it.eid, it.name) },
                        isSingleRecipient = groups.size == 1,
                        isComposingAllowed = OneShot(groups.isNotEmpty()),
                    )
                }
            } catch (e: Exception) {
                // On failure the previous recipient and isComposingAllowed stay as they were.
                update { copy(error = OneShot(e)) }
            }
        }
    }

    /** The user's groups changed: so may the groups they can post news to. */
    fun onRecipientGroupsInitialized(groups: List<GroupResponse>) = loadDefaultRecipient()

    private companion object {
        // Items asked for per request.
        const val PAGE_SIZE = 10
    }
}
