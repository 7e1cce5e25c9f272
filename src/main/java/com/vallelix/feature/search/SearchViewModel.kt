/*
 * Turns a raw query into search UI state and exposes that state as LiveData, which observers
 * receive through observeUiState.
 */
package com.vallelix.feature.search

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.vallelix.ui.state.UiState
import com.vallelix.ui.state.search.SearchUiState
import com.vallelix.viewmodel.ViewModelUiState

class SearchViewModel : ViewModel(), ViewModelUiState<UiState> {

    val uiState = MutableLiveData<UiState>()

    /**
     * Relays each LiveData value to the given observer for as long as the owner's lifecycle
     * allows.
     */
    override fun observeUiState(
        owner: LifecycleOwner,
        observer: Observer<UiState>
    ) = uiState.observe(owner) { observer.onChanged(it) }

    fun search(query: String?) {
        // Null or whitespace-only input clears the search; otherwise the query is trimmed, e.g. "
        // ann " becomes Search("ann").
        if (query.isNullOrBlank()) {
            uiState.value = SearchUiState.ClearedSearch
        } else {
            uiState.value = SearchUiState.Search(query.trim())
        }
    }
}
