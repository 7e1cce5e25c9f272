package com.vallelix.storage.repository

import com.vallelix.api.webservice.UserService
import com.vallelix.module.data.model.api.response.PageResponse
import com.vallelix.module.data.model.api.response.UserResponse
import javax.inject.Inject
import javax.inject.Singleton

/** The network's users as the composer and the user pickers read them. */
@Singleton
class UserRepository @Inject constructor(private val userService: UserService) {

    /**
     * Stays null until the first getCurrentUserEid, which blocks on the user request. After that
     * it is returned without asking the server again.
     */
    private var currentUserEid: String? = null

    /** The signed-in user's eid, asked once. */
    fun getCurrentUserEid(): String? =
        currentUserEid ?: userService.getCurrentUser().blockingGet().eid.also { currentUserEid = it }

    /**
     * page and limit go to the server unchanged.
     */
    suspend fun searchUsers(networkEid: String, query: String?, page: Int, limit: Int): PageResponse<UserResponse> =
        userService.getUsers(networkEid, query, page, limit)
}
