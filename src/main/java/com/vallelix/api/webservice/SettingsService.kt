package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.request.ContactInfoRequest
import com.vallelix.module.data.model.api.request.DndRequest
import com.vallelix.module.data.model.api.request.FeedbackRequest
import com.vallelix.module.data.model.api.request.PrivacySettingsRequest
import com.vallelix.module.data.model.api.request.TimeZoneRequest
import com.vallelix.module.data.model.api.response.DndResponse
import com.vallelix.module.data.model.api.response.PrivacySettingsResponse
import com.vallelix.module.data.model.api.response.SurveyFormResponse
import com.vallelix.module.data.model.api.response.UserResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface SettingsService {

    /** The signed-in user's privacy settings in the network. */
    @GET("networks/{networkEid}/privacy-settings")
    suspend fun getPrivacySettings(@Path("networkEid") networkEid: String): PrivacySettingsResponse

    /** Changes the settings the request names; answers with all of them. */
    @PUT("networks/{networkEid}/privacy-settings")
    suspend fun updatePrivacySettings(
        @Path("networkEid") networkEid: String,
        @Body request: PrivacySettingsRequest
    ): PrivacySettingsResponse

    /** The user's answer to a survey invitation; answers with the survey's form when accepted. */
    @POST("networks/{networkEid}/feedback")
    suspend fun sendFeedback(
        @Path("networkEid") networkEid: String,
        @Body request: FeedbackRequest
    ): SurveyFormResponse

    /** A user's do-not-disturb state in the network. */
    @GET("networks/{networkEid}/dnd/{userEid}")
    suspend fun getDnd(@Path("networkEid") networkEid: String, @Path("userEid") userEid: String): DndResponse

    /** Changes the signed-in user's do-not-disturb state; answers with all of it. */
    @PUT("networks/{networkEid}/dnd")
    suspend fun updateDnd(@Path("networkEid") networkEid: String, @Body request: DndRequest): DndResponse

    /** The time zone the signed-in user's do-not-disturb schedule runs in (HTTP 204). */
    @PUT("networks/{networkEid}/dnd/timezone")
    suspend fun setTimeZone(@Path("networkEid") networkEid: String, @Body request: TimeZoneRequest): retrofit2.Response<Unit>

    /** The signed-in user's profile in the network, with the contact info. */
    @GET("networks/{networkEid}/profile")
    suspend fun getProfile(@Path("networkEid") networkEid: String): UserResponse

    /** Replaces the signed-in user's contact info; answers with the profile. 422 for a malformed entry. */
    @PUT("networks/{networkEid}/profile/contact")
    suspend fun updateContactInfo(@Path("networkEid") networkEid: String, @Body request: ContactInfoRequest): UserResponse
}
