/*
 * Declares the suspend endpoints for a network's events, each path scoped by the network's eid:
 * reading, creating, editing and deleting an event, answering its invitation, cancelling and
 * reinstating it, and reading or setting its reminder and the user's default reminder. Reminder
 * endpoints send and receive the same EventReminderResponse type, so a value that was read can be
 * changed and sent back whole. On a non-2xx answer each call throws Retrofit's HttpException
 * instead of returning.
 */
package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.request.EventRequest
import com.vallelix.module.data.model.api.response.EventReminderResponse
import com.vallelix.module.data.model.api.response.EventResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface EventService {

    /**
     * Returns the event as the server holds it, parsed into EventResponse.
     */
    @GET("networks/{networkEid}/events/{eventEid}")
    suspend fun getEvent(@Path("networkEid") networkEid: String, @Path("eventEid") eventEid: String): EventResponse

    /** Creates an event (400 without a title or with an end before the start). */
    @POST("networks/{networkEid}/events")
    suspend fun createEvent(@Path("networkEid") networkEid: String, @Body request: EventRequest): EventResponse

    /**
     * Sends the whole EventRequest, the same body type as createEvent, and returns the event as
     * saved.
     */
    @PUT("networks/{networkEid}/events/{eventEid}")
    suspend fun editEvent(
        @Path("networkEid") networkEid: String,
        @Path("eventEid") eventEid: String,
        @Body request: EventRequest
    ): EventResponse

    /**
     * No return type, so Retrofit discards any body, and the call completes only on a 2xx answer.
     */
    @DELETE("networks/{networkEid}/events/{eventEid}")
    suspend fun deleteEvent(@Path("networkEid") networkEid: String, @Path("eventEid") eventEid: String)

    /** Answers the invitation: {"rsvp": a RsvpStatus name}. */
    @PUT("networks/{networkEid}/events/{eventEid}/rsvp")
    suspend fun rsvp(
        @Path("networkEid") networkEid: String,
        @Path("eventEid") eventEid: String,
        @Body body: Map<String, String>
    ): EventResponse

    /**
     * A POST with no body that returns the updated event.
     */
    @POST("networks/{networkEid}/events/{eventEid}/cancel")
    suspend fun cancelEvent(@Path("networkEid") networkEid: String, @Path("eventEid") eventEid: String): EventResponse

    /**
     * The counterpart of cancelEvent, with the same shape.
     */
    @POST("networks/{networkEid}/events/{eventEid}/reinstate")
    suspend fun reinstateEvent(@Path("networkEid") networkEid: String, @Path("eventEid") eventEid: String): EventResponse

    /**
     * The reminder of one event.
     */
    @GET("networks/{networkEid}/events/{eventEid}/reminder")
    suspend fun getReminder(@Path("networkEid") networkEid: String, @Path("eventEid") eventEid: String): EventReminderResponse

    /**
     * Returns the reminder as the server stored it.
     */
    @PUT("networks/{networkEid}/events/{eventEid}/reminder")
    suspend fun setReminder(
        @Path("networkEid") networkEid: String,
        @Path("eventEid") eventEid: String,
        @Body reminder: EventReminderResponse
    ): EventReminderResponse

    /** The user's default reminder of new events. */
    @GET("networks/{networkEid}/events/default-reminder")
    suspend fun getDefaultReminder(@Path("networkEid") networkEid: String): EventReminderResponse

    /**
     * Same body and answer type as setReminder, but for the user's default reminder in the
     * network.
     */
    @PUT("networks/{networkEid}/events/default-reminder")
    suspend fun setDefaultReminder(@Path("networkEid") networkEid: String, @Body reminder: EventReminderResponse): EventReminderResponse
}
