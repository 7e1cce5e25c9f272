package com.vallelix.ui.state.search

import com.vallelix.ui.state.UiState

/** What a search screen's field holds: a term to filter by, or nothing (the full list). */
sealed class SearchUiState : UiState {
    /**
     * There is a single instance, so every cleared search compares equal.
     */
    object ClearedSearch : SearchUiState()

    /**
     * Equal terms give equal states.
     */
    data class Search(val searchTerm: String) : SearchUiState()
}
