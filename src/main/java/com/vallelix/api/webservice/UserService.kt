package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.response.UserResponse
import io.reactivex.rxjava3.core.Single
import retrofit2.http.GET

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface UserService {

    /** The signed-in user. */
    @GET("me")
    fun getCurrentUser(): Single<UserResponse>
}
