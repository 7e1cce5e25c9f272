package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.request.PollRequest
import com.vallelix.module.data.model.api.request.VoteRequest
import com.vallelix.module.data.model.api.response.MessageResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface PollService {

    /** A poll as the user sees it: its answers with their votes, the user's vote, whether it has ended (404: gone). */
    @GET("networks/{networkEid}/polls/{pollEid}")
    suspend fun getPoll(@Path("networkEid") networkEid: String, @Path("pollEid") pollEid: String): MessageResponse

    /** Votes for one answer (a vote for another answer moves there); 403 once the poll has ended. */
    @PUT("networks/{networkEid}/polls/{pollEid}/vote")
    suspend fun vote(@Path("networkEid") networkEid: String, @Path("pollEid") pollEid: String, @Body request: VoteRequest): MessageResponse

    /**
     * Same path as vote, with DELETE and no body; the answer is the poll as it is afterwards.
     */
    @DELETE("networks/{networkEid}/polls/{pollEid}/vote")
    suspend fun retractVote(@Path("networkEid") networkEid: String, @Path("pollEid") pollEid: String): MessageResponse

    /** 422 for a poll without a question, with fewer than two answers, or ending in the past. */
    @POST("networks/{networkEid}/polls")
    suspend fun createPoll(@Path("networkEid") networkEid: String, @Body request: PollRequest): MessageResponse

    /**
     * Takes the same PollRequest as createPoll and answers the poll as a MessageResponse, like
     * getPoll.
     */
    @PUT("networks/{networkEid}/polls/{pollEid}")
    suspend fun editPoll(@Path("networkEid") networkEid: String, @Path("pollEid") pollEid: String, @Body request: PollRequest): MessageResponse
}
