package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.response.UploadResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface FileService {

    /** Sends one file ([type]: image, video or file); the server keeps it and answers where it serves it. */
    @Multipart
    @POST("networks/{networkEid}/uploads")
    suspend fun upload(
        @Path("networkEid") networkEid: String,
        @Part("type") type: RequestBody,
        @Part file: MultipartBody.Part
    ): UploadResponse
}
