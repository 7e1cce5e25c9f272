/*
 * Loads one message and its list of versions from the repository and turns each version into a row
 * that repeats the message's author and recipient. loadData first flags loading and keeps the rows
 * already shown. It then launches in the view model scope and replaces the whole state, either
 * with the mapped rows or with an error flag and a one-time error. Screens receive each new state
 * through observeUiState.
 */
package com.vallelix.viewmodel.edithistory

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.storage.repository.MessageDetailRepository
import com.vallelix.ui.models.AuthorState
import com.vallelix.ui.models.BodyUiModel
import com.vallelix.ui.models.EditHistoryUiModel
import com.vallelix.ui.models.MessageUiMapper
import com.vallelix.viewmodel.rx.OneShot
import java.time.Instant
import java.time.ZoneId
import javax.inject.Inject
import kotlinx.coroutines.launch

/** Loads the versions of an edited message, each shown with the message's author. */
class EditHistoryViewModel @Inject constructor(private val repository: MessageDetailRepository) : ViewModel() {

    /**
     * Starts with a default state, so the non-null reads of value below always find one.
     */
    private val state = MutableLiveData(EditHistoryState())

    fun observeUiState(owner: LifecycleOwner, observer: Observer<EditHistoryState>) = state.observe(owner, observer)

    fun loadData(networkEid: String, messageEid: String) {
        // Keeps the current items and clears an earlier error while the request runs.
        state.value = state.value!!.copy(isLoading = true, isError = false)
        viewModelScope.launch {
            // The try expression yields the next state. A fresh EditHistoryState on success also
            // sets isLoading and isError back to false.
            state.value = try {
                val message = repository.getMessage(networkEid, messageEid)
                val versions = repository.getEditHistory(networkEid, messageEid)
                val author = message.author
                // Index 0 is marked latest and the last index original, so a single version is
                // both. Row ids are the message eid plus the index, for example "m1-0", "m1-1".
                EditHistoryState(items = versions.mapIndexed { index, version ->
                    EditHistoryUiModel(
                        eid = "$messageEid-$index",
                        authorEid = author?.eid,
                        authorName = author?.fullName.orEmpty(),
                        authorAvatar = author?.avatarUrl,
                        authorState = if (author?.isAnonymized == true) AuthorState.ANONYMIZED else AuthorState.ACTIVE,
                        recipientName = message.recipientName,
                        body = BodyUiModel(version.body.orEmpty()),
                        attachments = MessageUiMapper.attachments(version.attachments),
                        date = Instant.ofEpochMilli(version.editedAt).atZone(ZoneId.systemDefault()),
                        isLatest = index == 0,
                        isOriginal = index == versions.lastIndex,
                    )
                })
            } catch (e: Exception) {
                // A failure drops any rows shown before, because the state is rebuilt from
                // defaults.
                EditHistoryState(isError = true, error = OneShot(e))
            }
        }
    }
}
