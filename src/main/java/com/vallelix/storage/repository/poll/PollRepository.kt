package com.vallelix.storage.repository.poll

import com.vallelix.api.webservice.PollService
import com.vallelix.module.data.model.api.request.PollRequest
import com.vallelix.module.data.model.api.request.VoteRequest
import com.vallelix.module.data.model.api.response.MessageResponse
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

/** Polls from the server; the answers last read of each poll (by its eid) are kept for every screen showing it. */
@Singleton
class PollRepository @Inject constructor(private val pollService: PollService) {

    /**
     * Poll eid to its answers. The whole map is replaced on each keep, so collectors see each
     * change.
     */
    private val answers = MutableStateFlow(ConcurrentHashMap<String, List<MessageResponse.PollAnswer>>())

    /** The answers of poll [pollEid] each time they change (empty until it is read). */
    fun observeAnswers(pollEid: String): Flow<List<*>> = flow { answers.collect(AnswersFlowCollector(this, pollEid)) }

    /**
     * Every poll the server returns passes through here before it reaches the caller. A call that
     * throws stores nothing.
     */
    private fun keep(poll: MessageResponse): MessageResponse {
        // a new map each time, so the state flow sees a change
        answers.value = ConcurrentHashMap(answers.value).apply { put(poll.eid, poll.answers) }
        return poll
    }

    /**
     * getPoll, vote, retractVote, createPoll and editPoll all refresh the kept answers from the
     * poll the server sends back.
     */
    suspend fun getPoll(networkEid: String, pollEid: String) = keep(pollService.getPoll(networkEid, pollEid))

    suspend fun vote(networkEid: String, pollEid: String, answerEid: String) =
        keep(pollService.vote(networkEid, pollEid, VoteRequest(answerEid)))

    suspend fun retractVote(networkEid: String, pollEid: String) = keep(pollService.retractVote(networkEid, pollEid))

    suspend fun createPoll(networkEid: String, request: PollRequest) = keep(pollService.createPoll(networkEid, request))

    suspend fun editPoll(networkEid: String, pollEid: String, request: PollRequest) = keep(pollService.editPoll(networkEid, pollEid, request))
}
