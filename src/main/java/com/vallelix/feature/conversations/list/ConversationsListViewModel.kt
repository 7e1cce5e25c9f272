package com.vallelix.feature.conversations.list

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.feature.conversations.toUiModel
import com.vallelix.storage.repository.ChatRepository
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.usecase.StringProvider
import com.vallelix.viewmodel.rx.OneShot
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import nl.vallelix.spar.R
import javax.inject.Inject

/**
 * The user's conversations in the open network, page by page. The emitter (a conversation that got a new
 * message) reloads the first page while the screen is resumed; one that arrives while paused is applied on resume.
 */
class ConversationsListViewModel @Inject constructor(
    private val chatRepository: ChatRepository,
    private val networkRepository: NetworkRepositoryCo,
    private val strings: StringProvider,
) : ViewModel() {
    private val state = MutableLiveData(ConversationsListState())
    private var page = 0
    private var loading: Job? = null
    private var emitter: Job? = null
    private var paused = false
    private var missedChange = false

    /**
     * Empty string when no network is active; the repository calls still go out with it.
     */
    val networkEid: String get() = networkRepository.getActiveNetwork()?.eid.orEmpty()

    fun observeUiState(owner: LifecycleOwner, observer: Observer<ConversationsListState>) = state.observe(owner, observer)

    /** Loads the page after the one shown ([after] null: the first page again). */
    fun loadConversations(after: String?) {
        // One load at a time: a call made while a load runs is dropped. loadNewConversations
        // cancels first so that its refresh is not lost.
        if (loading?.isActive == true) return
        // Only whether after is null matters. With page 2 shown, a non-null after loads page 3,
        // while null loads page 1.
        val next = if (after == null) 1 else page + 1
        val current = state.value!!
        state.value = current.copy(isLoading = true, error = false)
        loading = viewModelScope.launch {
            state.value = try {
                val answer = chatRepository.getConversations(networkEid, next, PAGE_SIZE)
                // The page number advances only on success, so a failed page is retried under the
                // same number.
                page = next
                val rows = answer.items.map { it.toUiModel(strings) }
                state.value!!.copy(
                    conversations = if (next == 1) rows else state.value!!.conversations + rows,
                    hasMore = answer.hasMore, isLoading = false
                )
            } catch (e: Exception) {
                state.value!!.copy(isLoading = false, error = true)
            }
        }
    }

    /** The next page, when there is one. */
    fun loadMore() {
        val current = state.value!!
        if (current.hasMore && !current.isLoading) loadConversations(current.conversations.lastOrNull()?.eid)
    }

    /** Refreshes the first page (conversations that changed since the list was loaded). */
    fun loadNewConversations() {
        // Refreshes only when rows are shown; an empty list is left to its own first load.
        if (state.value!!.conversations.isNotEmpty()) {
            loading?.cancel()
            loadConversations(null)
        }
    }

    fun subscribeToEmitter() {
        emitter?.cancel()
        emitter = viewModelScope.launch {
            chatRepository.conversationChanges.collect {
                // While paused, any number of changes collapse into one flag, and resume reloads
                // once. A change arriving mid-load is dropped by the active-load check.
                if (paused) missedChange = true else loadConversations(null)
            }
        }
    }

    fun pauseSubscriptionToEmitter() {
        paused = true
    }

    fun resumeSubscriptionToEmitter() {
        paused = false
        if (missedChange) {
            missedChange = false
            loadConversations(null)
        }
    }

    fun unsubscribeToEmitter() {
        emitter?.cancel()
        emitter = null
    }

    fun startNewConversation() {
        state.value = state.value!!.copy(startNewConversation = OneShot(strings.getStringById(R.string.CONVERSATION_NEW_TITLE)))
    }

    private companion object {
        /**
         * Conversations per page request.
         */
        const val PAGE_SIZE = 10
    }
}
