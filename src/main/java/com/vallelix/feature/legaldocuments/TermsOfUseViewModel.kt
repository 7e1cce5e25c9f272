/*
 * Works out the display name of a network's terms of use and publishes it as LiveData state, which
 * starts as Loading. init either uses a preloaded name at once or asks the use case for the most
 * recent terms. Success and failure of that request both end in NameLoaded, so observers
 * registered through observeUiState see the spinner state replaced by a name.
 */
package com.vallelix.feature.legaldocuments

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.vallelix.feature.legaldocuments.usecase.GetTermsAndConditionsUseCase
import com.vallelix.module.data.model.api.response.TermsResponse
import com.vallelix.ui.state.UiState
import com.vallelix.usecase.StringProvider
import com.vallelix.viewmodel.ViewModelUiState

class TermsOfUseViewModel(
    private val getTermsUseCase: GetTermsAndConditionsUseCase,
    private val stringProvider: StringProvider
) : ViewModel(), ViewModelUiState<UiState> {

    private val uiState = MutableLiveData<UiState>(TermsOfUseUiState.Loading)

    /**
     * Nothing resets the state to Loading here, so a repeated call only replaces an earlier
     * NameLoaded once a name is known.
     */
    fun init(networkEid: String, preloadedTermsOfUseName: String?) {
        if (preloadedTermsOfUseName != null) {
            uiState.value = TermsOfUseUiState.NameLoaded(preloadedTermsOfUseName)
        } else {
            loadTermsName(networkEid)
        }
    }

    override fun observeUiState(
        owner: LifecycleOwner,
        observer: Observer<UiState>
    ) {
        uiState.observe(owner) { observer.onChanged(it) }
    }

    private fun loadTermsName(networkEid: String) {
        getTermsUseCase.getRecentTerms(networkEid, object : GetTermsAndConditionsUseCase.Listener {
            override fun onSuccess(currentTerms: TermsResponse) {
                // A blank or null name falls back to the label, for example a name of "  " shows
                // the generic label.
                val name = currentTerms.name?.takeIf { it.isNotBlank() } ?: stringProvider.termsAndConditionsLabel
                uiState.value = TermsOfUseUiState.NameLoaded(name)
            }
            override fun onFailure() {
                // A failed fetch shows the generic label rather than an error state, so the dialog
                // still leaves Loading.
                uiState.value = TermsOfUseUiState.NameLoaded(stringProvider.termsAndConditionsLabel)
            }
        })
    }
}
