package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.response.DeviceResponse
import com.vallelix.module.data.model.api.response.FeedbackResponse
import com.vallelix.module.data.model.api.response.NetworkResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls.
 * Built without a call adapter, so its methods return [Call].
 */
interface VallelixService {

    /** The networks the signed-in user belongs to. */
    @GET("networks")
    fun getNetworks(): Call<List<NetworkResponse>>

    /** One network of the signed-in user, with the user's standing in it. */
    @GET("networks/{networkEid}")
    fun getNetwork(@Path("networkEid") networkEid: String): Call<NetworkResponse>

    /** This device's registration for push notifications (404 for a device the server does not know). */
    @GET("devices/{deviceId}")
    fun getDevice(@Path("deviceId") deviceId: String): Call<DeviceResponse>

    /** Registers this device or replaces its registration. */
    @PUT("devices")
    fun updateDevice(@Body device: DeviceResponse): Call<FeedbackResponse>
}
