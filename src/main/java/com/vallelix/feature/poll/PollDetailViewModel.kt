package com.vallelix.feature.poll

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.domain.ReactableModel
import com.vallelix.storage.repository.MessageDetailRepository
import com.vallelix.storage.repository.poll.PollRepository
import com.vallelix.viewmodel.rx.OneShot
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** What the poll screen shows: the poll, its answers as last read, and one-time errors. */
data class PollDetailState(
    val isLoading: Boolean = false,
    val poll: MessageResponse? = null,
    val answers: List<MessageResponse.PollAnswer> = emptyList(),
    val error: OneShot<Throwable> = OneShot.empty(),
)

/** The poll screen: loads a poll, votes, retracts the vote and reacts; the answers follow the poll repository. */
class PollDetailViewModel @Inject constructor(
    private val pollRepository: PollRepository,
    private val messageRepository: MessageDetailRepository,
) : ViewModel() {

    private val state = MutableLiveData(PollDetailState())
    private var answersJob: Job? = null

    fun observeUiState(owner: LifecycleOwner, observer: Observer<PollDetailState>) = state.observe(owner, observer)

    private fun update(change: PollDetailState.() -> PollDetailState) {
        // The state starts with a value, so the `!!` cannot fail. LiveData's setValue must be
        // called on the main thread, which is where viewModelScope runs.
        state.value = state.value!!.change()
    }

    /** Runs [block], which gives the poll as it now is; a failure ends the loading and is reported. */
    private fun launch(block: suspend () -> MessageResponse) = viewModelScope.launch {
        try {
            val poll = block()
            update { copy(isLoading = false, poll = poll) }
        } catch (e: Exception) {
            update { copy(isLoading = false, error = OneShot(e)) }
        }
    }

    fun load(networkEid: String, pollEid: String) {
        // The answers are collected only once per ViewModel. Calling load again, for a retry,
        // fetches the poll again without adding a second collector.
        if (answersJob == null) {
            answersJob = viewModelScope.launch {
                pollRepository.observeAnswers(pollEid).collect { answers ->
                    update { copy(answers = answers.filterIsInstance<MessageResponse.PollAnswer>()) }
                }
            }
        }
        // Loading is set before the fetch starts; launch clears it on both success and failure.
        update { copy(isLoading = true) }
        launch { pollRepository.getPoll(networkEid, pollEid) }
    }

    /** Votes for [answerEid], or takes the user's vote back when [retract]. */
    fun vote(networkEid: String, pollEid: String, answerEid: String, retract: Boolean) = launch {
        if (retract) pollRepository.retractVote(networkEid, pollEid) else pollRepository.vote(networkEid, pollEid, answerEid)
    }

    fun changeReaction(networkEid: String, pollEid: String, isChecked: Boolean, type: ReactableModel.ReactionType) = launch {
        // An unchecked reaction sends a null type. The poll is fetched again afterwards so the
        // returned poll carries the new reaction counts.
        messageRepository.react(networkEid, pollEid, type.takeIf { isChecked })
        pollRepository.getPoll(networkEid, pollEid)
    }
}
