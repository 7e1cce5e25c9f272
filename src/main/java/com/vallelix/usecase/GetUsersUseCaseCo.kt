/*
 * Searches the network's users by a text query and returns only the items of the server's answer,
 * up to limit of them, 10 by default.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.ChatService
import com.vallelix.api.webservice.TaskService
import com.vallelix.api.webservice.UserService
import com.vallelix.module.data.model.api.response.UserResponse
import javax.inject.Inject

/** Users whose name matches what follows an "@" in the composer. */
class GetUsersUseCaseCo @Inject constructor(
    private val usersApi: UserService,
    private val chatsApi: ChatService,
    private val taskService: TaskService,
) {
    suspend fun execute(networkEid: String, query: String, limit: Int = 10): List<UserResponse> =
        usersApi.getUsers(networkEid, query, 1, limit).items
}
