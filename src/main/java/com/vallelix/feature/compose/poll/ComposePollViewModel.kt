package com.vallelix.feature.compose.poll

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.module.data.model.api.request.PollRequest
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.storage.repository.poll.PollRepository
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.launch

/** What the poll composer shows: the poll being edited (once read), and one-time outcomes. */
data class ComposePollState(
    val isLoading: Boolean = false,
    val editedPoll: OneShot<MessageResponse> = OneShot.empty(),
    val isInvalid: OneShot<Unit> = OneShot.empty(),
    val posted: OneShot<MessageResponse> = OneShot.empty(),
    val error: OneShot<Throwable> = OneShot.empty(),
)

/** Posts a new poll or saves an edited one; a poll without a question or with fewer than two answers is refused. */
class ComposePollViewModel @Inject constructor(private val pollRepository: PollRepository) : ViewModel() {

    private val state = MutableLiveData(ComposePollState())

    fun observeUiState(owner: LifecycleOwner, observer: Observer<ComposePollState>) = state.observe(owner, observer)

    private fun update(change: ComposePollState.() -> ComposePollState) {
        // The initial value is never null, so the !! holds. Runs on the main thread:
        // viewModelScope and the UI callers are both there.
        state.value = state.value!!.change()
    }

    /**
     * Sets isLoading before the block. On success the block must clear isLoading itself; on any
     * exception it is cleared here and the error is emitted.
     */
    private fun launch(block: suspend () -> Unit) = viewModelScope.launch {
        update { copy(isLoading = true) }
        try {
            block()
        } catch (e: Exception) {
            update { copy(isLoading = false, error = OneShot(e)) }
        }
    }

    fun loadPoll(networkEid: String, pollEid: String) = launch {
        val poll = pollRepository.getPoll(networkEid, pollEid)
        update { copy(isLoading = false, editedPoll = OneShot(poll)) }
    }

    /** Posts to [recipientEid], or saves poll [pollEid] when it is given; [endDate] in epoch millis, null for none. */
    fun post(networkEid: String, recipientEid: String?, pollEid: String?, question: String, answers: List<String>, endDate: Long?) {
        // Blank answers are dropped after trimming. For example, [" Yes ", "", "  ", "No"] becomes
        // ["Yes", "No"], which passes the two-answer check.
        val texts = answers.map { it.trim() }.filter { it.isNotEmpty() }
        if (question.isBlank() || texts.size < 2) {
            update { copy(isInvalid = OneShot(Unit)) }
            return
        }
        // Built before launching, so the request carries the trimmed question and the filtered
        // answers.
        val request = PollRequest(question.trim(), texts, endDate, recipientEid)
        launch {
            // No pollEid creates a new poll; a pollEid saves that poll in place.
            val poll = if (pollEid == null) pollRepository.createPoll(networkEid, request) else pollRepository.editPoll(networkEid, pollEid, request)
            update { copy(isLoading = false, posted = OneShot(poll)) }
        }
    }
}
