package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.request.QuizAnswerRequest
import com.vallelix.module.data.model.api.response.JourneyResponse
import com.vallelix.module.data.model.api.response.JourneysPageResponse
import com.vallelix.module.data.model.api.response.CustomPageResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface JourneyService {

    /** A page of the user's journeys in the network, of one [status] (all when null), by start date in [order]. */
    @GET("networks/{networkEid}/journeys")
    suspend fun getJourneys(
        @Path("networkEid") networkEid: String,
        @Query("status") status: String?,
        @Query("order") order: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): JourneysPageResponse

    /** One journey with its steps; 404 for a journey the user can't see. */
    @GET("networks/{networkEid}/journeys/{journeyEid}")
    suspend fun getJourney(
        @Path("networkEid") networkEid: String,
        @Path("journeyEid") journeyEid: String
    ): JourneyResponse

    /** Marks a new journey as seen (HTTP 204). */
    @POST("networks/{networkEid}/journeys/{journeyEid}/viewed")
    suspend fun markJourneyAsViewed(
        @Path("networkEid") networkEid: String,
        @Path("journeyEid") journeyEid: String
    ): Response<Unit>

    /** Marks a page step as read; answers the journey as it is then (completed after its last step). */
    @POST("networks/{networkEid}/journeys/{journeyEid}/steps/{stepEid}/done")
    suspend fun markStepDone(
        @Path("networkEid") networkEid: String,
        @Path("journeyEid") journeyEid: String,
        @Path("stepEid") stepEid: String
    ): JourneyResponse

    /** Answers a question step; the journey comes back with the chosen and the correct choice. */
    @POST("networks/{networkEid}/journeys/{journeyEid}/steps/{stepEid}/answer")
    suspend fun answerQuestion(
        @Path("networkEid") networkEid: String,
        @Path("journeyEid") journeyEid: String,
        @Path("stepEid") stepEid: String,
        @Body request: QuizAnswerRequest
    ): JourneyResponse

    /** The custom page of a page step. */
    @GET("networks/{networkEid}/journeys/{journeyEid}/steps/{stepEid}/page")
    suspend fun getStepPage(
        @Path("networkEid") networkEid: String,
        @Path("journeyEid") journeyEid: String,
        @Path("stepEid") stepEid: String
    ): CustomPageResponse
}
