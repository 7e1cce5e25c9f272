/*
 * Keeps the update detail screen's state in one LiveData and replaces it on every change with a
 * modified copy of the immutable UpdateState. Each server call goes through the repository inside
 * a viewModelScope coroutine, and any exception it throws becomes an error event in that same
 * state. The last MessageResponse and any translation are kept outside the state. This lets the
 * tile be rebuilt when a translation is added or removed, without fetching again. Navigation,
 * snackbar and error events travel as OneShot fields of the state, next to the loading flag and
 * the mapped update.
 */
package com.vallelix.viewmodel.update

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.module.data.model.api.request.MessageSettingsRequest
import com.vallelix.module.data.model.api.request.ReportRequest
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.storage.repository.MessageDetailRepository
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.MessageUiMapper
import com.vallelix.ui.models.Translation
import com.vallelix.ui.navigation.CloseScreen
import com.vallelix.ui.navigation.NavigateTo
import com.vallelix.ui.navigation.NavigateToEdit
import com.vallelix.ui.navigation.NavigateToFilePreview
import com.vallelix.ui.navigation.NavigateToRecipients
import com.vallelix.ui.navigation.NavigateToUrl
import com.vallelix.ui.navigation.NavigateToUser
import com.vallelix.viewmodel.delegates.messageactions.MessageOptionActions
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.launch

/** The update detail screen: loads an update and carries out what its options, reactions and links ask for. */
class UpdateDetailViewModel @Inject constructor(
    private val repository: MessageDetailRepository,
) : ViewModel(), MessageOptionActions.Settings {

    /**
     * Starts from a default UpdateState and is only ever given non-null copies, so the non-null
     * assertion in update holds.
     */
    private val state = MutableLiveData(UpdateState())
    /**
     * The response shown last. translate and removeTranslation rebuild the tile from it, and skip
     * the rebuild while it is still null.
     */
    private var message: MessageResponse? = null
    private var translation: Translation? = null

    fun observeUiState(owner: LifecycleOwner, observer: Observer<UpdateState>) = state.observe(owner, observer)

    /**
     * LiveData.setValue must run on the main thread. viewModelScope's coroutines start there, so
     * the launched blocks call this directly.
     */
    private fun update(change: UpdateState.() -> UpdateState) {
        state.value = state.value!!.change()
    }

    /**
     * The response is stored before it is mapped, and it is mapped with whatever translation is
     * current, so a set translation shows at once.
     */
    private fun show(message: MessageResponse) {
        this.message = message
        update { copy(isLoading = false, update = MessageUiMapper.toUpdate(message, translation)) }
    }

    /** Runs [block]; a failure ends the loading and is reported. */
    private fun launch(block: suspend () -> Unit) = viewModelScope.launch {
        // A failure clears the loading flag and sets the error, but leaves the update already in
        // the state on screen.
        try {
            block()
        } catch (e: Exception) {
            update { copy(isLoading = false, error = OneShot(e)) }
        }
    }

    private fun navigate(to: NavigateTo) = update { copy(navigateTo = OneShot(to)) }

    /** Loads the update; a translation asked for earlier stays on unless [isTranslating] is false. */
    fun loadUpdate(networkEid: String, updateEid: String, isTranslating: Boolean) {
        // With isTranslating true, the kept translation is applied to the new response when show
        // maps it.
        if (!isTranslating) translation = null
        update { copy(isLoading = true) }
        launch { show(repository.getMessage(networkEid, updateEid)) }
    }

    fun translate(networkEid: String, messageEid: String) = launch {
        val answer = repository.translate(networkEid, messageEid)
        // The translated body, title and HTML flag are stored. If no message has loaded yet, they
        // wait for the next show.
        translation = Translation(answer.body, answer.title, answer.isHtml)
        message?.let(::show)
    }

    fun removeTranslation(messageEid: String) {
        translation = null
        message?.let(::show)
    }

    fun openRecipients(networkEid: String, updateEid: String) = navigate(NavigateToRecipients(updateEid))

    /** A link to a user of the app opens their profile; other links open in the browser. */
    fun handleUrlClick(url: String) {
        val user = USER_LINK.find(url)?.groupValues?.get(1)
        navigate(if (user != null) NavigateToUser(user) else NavigateToUrl(url))
    }

    fun changeReaction(networkEid: String, updateEid: String, isChecked: Boolean, type: ReactableModel.ReactionType) = launch {
        // takeIf turns an unchecked reaction into null for react. The message is then fetched
        // again so the tile reflects the server's answer.
        repository.react(networkEid, updateEid, type.takeIf { isChecked })
        show(repository.getMessage(networkEid, updateEid))
    }

    fun delete(networkEid: String, messageEid: String, type: MessageModel.Type) = launch {
        repository.delete(networkEid, messageEid)
        // Runs only after delete returns. If it fails, the error is shown and the screen stays
        // open.
        navigate(CloseScreen)
    }

    override fun changeSettings(networkEid: String, messageEid: String, settings: MessageSettingsRequest, snackbar: Int?) = launch {
        // The settings call's own response is shown, with no refetch. The snackbar comes only on
        // success and only when an id is given.
        show(repository.changeSettings(networkEid, messageEid, settings))
        snackbar?.let { update { copy(showSnackbar = OneShot(it)) } }
    }

    fun openEditMessage(messageEid: String, type: MessageModel.Type) = navigate(NavigateToEdit(type, messageEid))

    override fun report(networkEid: String, request: ReportRequest, snackbar: Int) = launch {
        // The snackbar appears only once the report call has returned.
        repository.report(networkEid, request)
        update { copy(showSnackbar = OneShot(snackbar)) }
    }

    /** A file opens in the preview screen (which downloads it). */
    fun downloadFile(networkEid: String, file: AttachmentUiModel.File) {
        // A file with no URL is ignored, and no navigation happens.
        file.fileUrl?.let { navigate(NavigateToFilePreview(it, file.fileName, file.mimeType, networkEid)) }
    }

    companion object {
        /** The app's own link to a user: vallelix://networks/{networkEid}/users/{userEid}. */
        val USER_LINK = Regex("""^vallelix://networks/[^/]+/users/([^/?#]+)""")
    }
}
