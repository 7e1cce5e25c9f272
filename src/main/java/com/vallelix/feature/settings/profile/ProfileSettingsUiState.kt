package com.vallelix.feature.settings.profile

import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.ui.state.UiState

/** The states of the profile settings screens. */
sealed class ProfileSettingsUiState : UiState {

    /** The contact info: the address, then the e-mail addresses and phones, each list ending in an empty entry to add one. */
    data class ContactInfo(
        val address: AddressInfo,
        val emailAddresses: List<UserResponse.EmailAddress>,
        val telephoneNumbers: List<UserResponse.TelephoneNumber>
    ) : ProfileSettingsUiState() {
        data class AddressInfo(
            val address: String,
            val optionalAddress: String,
            val postalCode: String,
            val city: String,
            val country: String
        )
    }

    /** The user asked to choose the address's country. */
    object ChooseCountry : ProfileSettingsUiState()

    /** A load or save failed; the last saved contact info follows. */
    data class Error(val error: Throwable) : ProfileSettingsUiState()
}
