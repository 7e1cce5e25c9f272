package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.response.GroupNotificationsResponse
import com.vallelix.module.data.model.api.response.GroupResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.PUT
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface GroupService {

    /** The groups one can post to: the network and its top groups, or the children of [parentEid]; [query] filters by name. */
    @GET("networks/{networkEid}/groups")
    suspend fun getGroups(
        @Path("networkEid") networkEid: String,
        @Query("parentEid") parentEid: String?,
        @Query("query") query: String?
    ): List<GroupResponse>

    /** A page of one list of groups ([type]: a GroupsCollectionType's name); local departments are those under [parentEid]. */
    @GET("networks/{networkEid}/group-lists/{type}")
    suspend fun getGroupList(
        @Path("networkEid") networkEid: String,
        @Path("type") type: String,
        @Query("parentEid") parentEid: String?,
        @Query("query") query: String?,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        /** A group's admin sees all its local departments, others only their own. */
        @Query("all") all: Boolean
    ): List<GroupResponse>

    /** A page of the user's groups of one kind ([type]: a GroupsCollectionType's name) with their notification switches. */
    @GET("networks/{networkEid}/group-notifications/{type}")
    suspend fun getGroupNotifications(
        @Path("networkEid") networkEid: String,
        @Path("type") type: String,
        @Query("query") query: String?,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): GroupNotificationsResponse

    /** Turns notifications of all the user's groups of one kind on or off (HTTP 204). */
    @PUT("networks/{networkEid}/group-notifications/{type}")
    suspend fun setGroupsNotifications(
        @Path("networkEid") networkEid: String,
        @Path("type") type: String,
        @Body request: NotificationSwitchRequest
    ): Response<Unit>

    /** Turns one group's notifications on or off (HTTP 204). */
    @PUT("networks/{networkEid}/groups/{groupEid}/notifications")
    suspend fun setGroupNotifications(
        @Path("networkEid") networkEid: String,
        @Path("groupEid") groupEid: String,
        @Body request: NotificationSwitchRequest
    ): Response<Unit>

    /**
     * Body of both notification PUTs: {"enabled": true} or {"enabled": false}. The property name
     * is the JSON key, so renaming it changes what the server receives. Both PUTs return
     * Response<Unit>, so a non-2xx status does not throw and the caller must check it. Callers
     * reach this type as GroupService.NotificationSwitchRequest.
     */
    data class NotificationSwitchRequest(val enabled: Boolean)

    /**
     * One group by eid, in the same GroupResponse shape as the entries of getGroups and
     * getGroupList.
     */
    @GET("networks/{networkEid}/groups/{groupEid}")
    suspend fun getGroup(@Path("networkEid") networkEid: String, @Path("groupEid") groupEid: String): GroupResponse
}
