package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.request.TaskRequest
import com.vallelix.module.data.model.api.request.TaskStatusRequest
import com.vallelix.module.data.model.api.response.PageResponse
import com.vallelix.module.data.model.api.response.TaskCountsResponse
import com.vallelix.module.data.model.api.response.TaskResponse
import com.vallelix.module.data.model.domain.TagModel
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** Retrofit service of the backend API (built in NetworkModule); it declares the endpoints the app calls. */
interface TaskService {

    /**
     * One page of a task list: [collection] "my" (assigned to the user) or "other" (created by the user for
     * others), narrowed and sorted by [criteria] (sort, order, status, tags, authors, assignees, assignedByMe,
     * dueFrom, dueTo).
     */
    @GET("networks/{networkEid}/tasks")
    suspend fun getTasks(
        @Path("networkEid") networkEid: String,
        @Query("collection") collection: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @QueryMap criteria: Map<String, String>
    ): PageResponse<TaskResponse>

    /**
     * The task counts of the network; one call, no paging parameters.
     */
    @GET("networks/{networkEid}/tasks/counts")
    suspend fun getTaskCounts(@Path("networkEid") networkEid: String): TaskCountsResponse

    /**
     * One task. With a plain return type, Retrofit throws HttpException for a non-2xx answer
     * instead of returning.
     */
    @GET("networks/{networkEid}/tasks/{taskEid}")
    suspend fun getTask(@Path("networkEid") networkEid: String, @Path("taskEid") taskEid: String): TaskResponse

    /**
     * Creates a task from [request] and answers it as a TaskResponse.
     */
    @POST("networks/{networkEid}/tasks")
    suspend fun createTask(@Path("networkEid") networkEid: String, @Body request: TaskRequest): TaskResponse

    /**
     * Edits a task with a full TaskRequest; for a status change alone see [updateTaskStatus].
     */
    @PUT("networks/{networkEid}/tasks/{taskEid}")
    suspend fun editTask(@Path("networkEid") networkEid: String, @Path("taskEid") taskEid: String, @Body request: TaskRequest): TaskResponse

    /**
     * Changes only the status, through its own endpoint, so the rest of the task need not be sent.
     */
    @PUT("networks/{networkEid}/tasks/{taskEid}/status")
    suspend fun updateTaskStatus(
        @Path("networkEid") networkEid: String,
        @Path("taskEid") taskEid: String,
        @Body request: TaskStatusRequest
    ): TaskResponse

    /**
     * Answers without a body; Response lets the caller check the status instead of catching
     * HttpException.
     */
    @DELETE("networks/{networkEid}/tasks/{taskEid}")
    suspend fun deleteTask(@Path("networkEid") networkEid: String, @Path("taskEid") taskEid: String): Response<Unit>

    /** The network's tags. */
    @GET("networks/{networkEid}/tags")
    suspend fun getTags(@Path("networkEid") networkEid: String): List<TagModel>
}
