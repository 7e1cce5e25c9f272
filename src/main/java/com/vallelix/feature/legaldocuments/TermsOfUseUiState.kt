package com.vallelix.feature.legaldocuments

import com.vallelix.ui.state.UiState

/** What the terms dialog shows: a spinner until the name of the terms is known, then the question. */
sealed class TermsOfUseUiState : UiState {
    /**
     * Shown until the name of the terms is known.
     */
    object Loading : TermsOfUseUiState()

    data class NameLoaded(val name: String) : TermsOfUseUiState()
}
