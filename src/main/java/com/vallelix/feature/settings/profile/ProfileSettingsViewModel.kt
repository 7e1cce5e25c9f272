/*
 * Every change goes through save, which starts from `saved`, the latest server copy, and replaces
 * only the part given. It drops phones and e-mails with blank values and sends nothing when the
 * result equals what is saved. request runs a load or save in viewModelScope. On success `saved`
 * becomes the server's answer, and on failure an Error is emitted. In both cases show then emits
 * ContactInfo built from `saved`. init must run before any load or save, since networkEid is
 * lateinit.
 */
package com.vallelix.feature.settings.profile

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.SettingsService
import com.vallelix.module.data.model.api.request.ContactInfoRequest
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.ui.state.UiState
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Loads the signed-in user's contact info in a network and saves each change of it. Entries left
 * empty are not saved; after a failed save the screen shows the saved contact info again.
 */
class ProfileSettingsViewModel @Inject constructor(
    private val settingsService: SettingsService,
    private val apiErrorMapper: ApiErrorMapper
) : ViewModel() {

    private val uiState = MutableLiveData<UiState>()
    private lateinit var networkEid: String
    /**
     * Starting from an empty UserResponse lets the save defaults and show work before the first
     * load returns.
     */
    private var saved = UserResponse()

    fun init(networkEid: String) {
        this.networkEid = networkEid
    }

    fun observeUiState(owner: LifecycleOwner, observer: Observer<UiState>) = uiState.observe(owner, observer)

    fun loadProfileContact() = request { settingsService.getProfile(networkEid) }

    fun setUserPhones(phones: List<UserResponse.TelephoneNumber>) = save(phones = phones)

    /**
     * `minus` removes the first saved phone equal to the cleared one, so [A, B] - B gives [A]. A
     * phone that is not in the saved list, such as the trailing empty entry, leaves the list
     * unchanged, and save then sends nothing.
     */
    fun onPhoneClearedClicked(phone: UserResponse.TelephoneNumber) = save(phones = saved.telephoneNumbers.orEmpty() - phone)

    fun setUserEmails(emails: List<UserResponse.EmailAddress>) = save(emails = emails)

    fun onEmailCleared(email: UserResponse.EmailAddress) = save(emails = saved.emailAddresses.orEmpty() - email)

    fun setUserAddress(address: String, optionalAddress: String, postalCode: String, city: String, country: String) =
        save(address = UserResponse.Address(listOf(address, optionalAddress).filter(String::isNotBlank), postalCode, city, country))

    fun onCountryClicked() {
        uiState.value = ProfileSettingsUiState.ChooseCountry
    }

    /**
     * With no saved address, this starts from an empty Address and sets only the country.
     */
    fun onCountrySelected(country: String) = save(address = (saved.address ?: UserResponse.Address()).copy(country = country))

    private fun save(
        phones: List<UserResponse.TelephoneNumber> = saved.telephoneNumbers.orEmpty(),
        emails: List<UserResponse.EmailAddress> = saved.emailAddresses.orEmpty(),
        address: UserResponse.Address? = saved.address
    ) {
        // The default arguments read `saved` at call time, so the parts not being changed are
        // resent as the server last returned them.
        val request = ContactInfoRequest(address, phones.filter { it.value.isNotBlank() }, emails.filter { it.value.isNotBlank() })
        // The built request is compared with one made from the saved values, so a save that
        // changes nothing, or only adds blank entries, makes no call.
        if (request == ContactInfoRequest(saved.address, saved.telephoneNumbers.orEmpty(), saved.emailAddresses.orEmpty())) return
        request { settingsService.updateContactInfo(networkEid, request) }
    }

    private fun request(call: suspend () -> UserResponse) {
        viewModelScope.launch {
            try {
                // `saved` is replaced only on success, so a failed save keeps the last server
                // copy.
                saved = call()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Observers first get the Error and then, from show below, the saved contact info.
                uiState.value = ProfileSettingsUiState.Error(apiErrorMapper.map(e))
            }
            // This runs after both outcomes, so a failed save puts the saved values back into the
            // fields.
            show()
        }
    }

    private fun show() {
        val address = saved.address
        // The first address line fills the address field, and the rest are joined with ", " into
        // the optional field. For example, ["Main St 1", "Apt 2", "Floor 3"] gives "Main St 1" and
        // "Apt 2, Floor 3".
        val lines = address?.lines.orEmpty()
        // An empty EmailAddress and an empty TelephoneNumber are appended as the rows for adding a
        // new entry.
        uiState.value = ProfileSettingsUiState.ContactInfo(
            ProfileSettingsUiState.ContactInfo.AddressInfo(
                lines.getOrElse(0) { "" },
                lines.drop(1).joinToString(", "),
                address?.postalCode.orEmpty(),
                address?.city.orEmpty(),
                address?.country.orEmpty()
            ),
            saved.emailAddresses.orEmpty() + UserResponse.EmailAddress(),
            saved.telephoneNumbers.orEmpty() + UserResponse.TelephoneNumber()
        )
    }
}
