package com.vallelix.feature.emailconfirmation

import android.util.Patterns
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.UserService
import com.vallelix.api.webservice.VallelixService
import com.vallelix.module.data.model.api.request.ConfirmEmailRequest
import com.vallelix.module.data.model.api.request.EmailAddressRequest
import com.vallelix.module.data.model.domain.UrlType
import com.vallelix.viewmodel.ViewModelUiState
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import retrofit2.await

/**
 * Drives the e-mail confirmation flow for its three screens, which share it through their host activity:
 * loads the network and the signed-in user ([start]), checks the typed address, has the server mail a
 * confirmation link to it, confirms an address with its link's token and makes it the primary address. Each
 * step ends in a one-shot event of [EmailConfirmationState]; the screen showing it starts the next step.
 * Failures end in the state's error event.
 */
class EmailConfirmationViewModel @Inject constructor(
    private val userService: UserService,
    private val vallelixService: VallelixService,
    private val apiErrorMapper: ApiErrorMapper
) : ViewModel(), ViewModelUiState<EmailConfirmationState> {

    private val uiState = MutableLiveData(EmailConfirmationState())
    private var started = false

    private val state: EmailConfirmationState
        get() = uiState.value ?: EmailConfirmationState()

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<EmailConfirmationState>) =
        uiState.observe(owner, observer)

    /**
     * Loads the network [networkEid] and the signed-in user into the model, once per flow. A confirmation
     * [link] puts its address and token in the model and asks for them to be confirmed. Without the network
     * or the user the flow can't go on, so a failure also closes it.
     */
    fun start(networkEid: String, link: UrlType.ConfirmEmail?) {
        if (started) return
        started = true
        viewModelScope.launch {
            try {
                val network = vallelixService.getNetwork(networkEid).await()
                val user = withContext(Dispatchers.IO) { userService.getCurrentUser().blockingGet() }
                val model = EmailConfirmationModel(
                    EmailConfirmationModel.NetworkInfo(
                        eid = network.eid,
                        name = network.name,
                        thumbnail = network.emblemThumbnailUrl,
                        emailToConfirm = link?.confirmEmail,
                        token = link?.confirmToken
                    ),
                    user
                )
                update {
                    copy(
                        emailConfirmationModel = model,
                        triggerConfirmEmail = if (link != null) OneShot(model) else OneShot.empty()
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                update { copy(error = OneShot(apiErrorMapper.map(e)), close = OneShot(Unit)) }
            }
        }
    }

    fun validateEmail(email: String) {
        update { copy(isEmailValid = isEmailAddress(email)) }
    }

    /** Takes a valid typed address into the model as the one to confirm. */
    fun confirmEmailClicked(email: String) {
        val model = state.emailConfirmationModel ?: return
        val address = email.trim()
        if (!isEmailAddress(address)) {
            update { copy(isEmailValid = false) }
            return
        }
        update {
            copy(
                emailConfirmationModel = model.copy(networkInfo = model.networkInfo.copy(emailToConfirm = address, token = null)),
                confirmEmailClicked = OneShot(Unit)
            )
        }
    }

    /** Has the server mail a confirmation link to [email]. */
    fun sendEmail(email: String, model: EmailConfirmationModel?) {
        val userEid = model?.userResponse?.eid ?: return
        request({ userService.addEmailAddress(model.networkInfo.eid, userEid, EmailAddressRequest(email)) }) {
            copy(onEmailSent = OneShot(Unit))
        }
    }

    fun confirmEmail(networkEid: String, userEid: String, email: String, token: String) {
        request({ userService.confirmEmailAddress(networkEid, userEid, ConfirmEmailRequest(email, token)) }) {
            copy(onEmailConfirmationDone = OneShot(Unit))
        }
    }

    /** Makes the model's confirmed address the user's primary one. */
    fun makeEmailPrimary(model: EmailConfirmationModel?) {
        val email = model?.networkInfo?.emailToConfirm ?: return
        val userEid = model.userResponse?.eid ?: return
        request({ userService.makeEmailAddressPrimary(model.networkInfo.eid, userEid, EmailAddressRequest(email)) }) {
            copy(onMakeEmailPrimaryDone = OneShot(Unit))
        }
    }

    /** Leaves the flow without confirming; the address can be confirmed later from its link. */
    fun skipIt() {
        update { copy(close = OneShot(Unit)) }
    }

    /** Leaves the finished flow for the network's main screen. */
    fun goToTimeLne() {
        update { copy(close = OneShot(Unit)) }
    }

    private fun request(call: suspend () -> Response<Unit>, onSuccess: EmailConfirmationState.() -> EmailConfirmationState) {
        viewModelScope.launch {
            try {
                val response = call()
                if (response.isSuccessful) {
                    update(onSuccess)
                } else {
                    update { copy(error = OneShot(apiErrorMapper.fromResponse(response))) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                update { copy(error = OneShot(apiErrorMapper.map(e))) }
            }
        }
    }

    /** The next state, built from the current one without its already delivered events. */
    private fun update(change: EmailConfirmationState.() -> EmailConfirmationState) {
        uiState.value = state.withoutEvents().change()
    }

    private fun isEmailAddress(email: String) = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
}
