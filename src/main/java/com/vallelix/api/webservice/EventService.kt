package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.request.EventRequest
import com.vallelix.module.data.model.api.response.EventResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface EventService {

    @GET("networks/{networkEid}/events/{eventEid}")
    suspend fun getEvent(@Path("networkEid") networkEid: String, @Path("eventEid") eventEid: String): EventResponse

    /** Creates an event (400 without a title or with an end before the start). */
    @POST("networks/{networkEid}/events")
    suspend fun createEvent(@Path("networkEid") networkEid: String, @Body request: EventRequest): EventResponse

    @PUT("networks/{networkEid}/events/{eventEid}")
    suspend fun editEvent(
        @Path("networkEid") networkEid: String,
        @Path("eventEid") eventEid: String,
        @Body request: EventRequest
    ): EventResponse
}
