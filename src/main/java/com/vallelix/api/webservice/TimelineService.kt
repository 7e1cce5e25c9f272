package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.PageResponse
import com.vallelix.ui.models.PlatformAnnouncementUiModel
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface TimelineService {

    /** The network's feed, newest first: [limit] messages posted before [before] (epoch millis; the newest when null). */
    @GET("networks/{networkEid}/timeline")
    suspend fun getTimeline(
        @Path("networkEid") networkEid: String,
        @Query("before") before: Long?,
        @Query("limit") limit: Int,
    ): PageResponse<MessageResponse>

    /** A group's feed: the messages sent to it. */
    @GET("networks/{networkEid}/groups/{groupEid}/timeline")
    suspend fun getGroupTimeline(
        @Path("networkEid") networkEid: String,
        @Path("groupEid") groupEid: String,
        @Query("before") before: Long?,
        @Query("limit") limit: Int,
    ): PageResponse<MessageResponse>

    /** A user's feed: the messages they wrote. */
    @GET("networks/{networkEid}/users/{userEid}/timeline")
    suspend fun getUserTimeline(
        @Path("networkEid") networkEid: String,
        @Path("userEid") userEid: String,
        @Query("before") before: Long?,
        @Query("limit") limit: Int,
    ): PageResponse<MessageResponse>

    /**
     * The network's pinned messages, all in one list; unlike the feeds there is no before or
     * limit.
     */
    @GET("networks/{networkEid}/pinned")
    suspend fun getPinned(@Path("networkEid") networkEid: String): List<MessageResponse>

    /** The announcements the user hasn't dismissed. */
    @GET("networks/{networkEid}/announcements")
    suspend fun getAnnouncements(@Path("networkEid") networkEid: String): List<PlatformAnnouncementUiModel>

    /**
     * Dismisses announcement [eid] for the user. Unit return: any body is ignored, and a non-2xx
     * answer is thrown as HttpException.
     */
    @POST("networks/{networkEid}/announcements/{eid}/dismiss")
    suspend fun dismissAnnouncement(@Path("networkEid") networkEid: String, @Path("eid") eid: String)

    /** Which banners the network shows the user (e.g. "journeys": journeys to complete). */
    @GET("networks/{networkEid}/banners")
    suspend fun getBanners(@Path("networkEid") networkEid: String): Map<String, Boolean>

    /**
     * Ends poll [pollEid]; the answer is a MessageResponse, the same type the feeds carry, not the
     * poll alone.
     */
    @POST("networks/{networkEid}/polls/{pollEid}/end")
    suspend fun endPoll(@Path("networkEid") networkEid: String, @Path("pollEid") pollEid: String): MessageResponse
}
