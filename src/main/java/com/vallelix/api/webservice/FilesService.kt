package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.response.FileResponse
import com.vallelix.module.data.model.api.response.PageResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface FilesService {

    /** One folder (its name and parent). */
    @GET("networks/{networkEid}/folders/{folderEid}")
    suspend fun getFolder(@Path("networkEid") networkEid: String, @Path("folderEid") folderEid: String): FileResponse

    /** A page of a folder's subfolders (first) and files, by name; [query] searches the folder and all below it. */
    @GET("networks/{networkEid}/folders/{folderEid}/files")
    suspend fun getFiles(
        @Path("networkEid") networkEid: String,
        @Path("folderEid") folderEid: String,
        @Query("query") query: String?,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): PageResponse<FileResponse>
}
