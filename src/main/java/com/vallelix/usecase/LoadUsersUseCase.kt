/*
 * Builds one page of users for pickers on the IO dispatcher. It loads a page of PAGE_SIZE users
 * from the repository, then drops the given eids and, on request, the signed-in user. Because
 * filtering happens after the page is loaded, a page can hold fewer than PAGE_SIZE users: 8 found
 * with 2 filtered out leaves 6.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.ChatService
import com.vallelix.api.webservice.TaskService
import com.vallelix.api.webservice.UserService
import com.vallelix.module.data.model.api.response.PageResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.PresenceDndRepository
import com.vallelix.storage.repository.UserRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import com.vallelix.dagger.IoDispatcher
import javax.inject.Inject

/** One page of the network's users for the user pickers, without the users to leave out. */
class LoadUsersUseCase @Inject constructor(
    private val userApi: UserService,
    private val chatApi: ChatService,
    private val taskService: TaskService,
    private val userRepository: UserRepository,
    private val presenceDndRepository: PresenceDndRepository,
    private val dbHandler: IDBHandler,
    @IoDispatcher private val dispatcher: CoroutineDispatcher,
) {
    suspend fun execute(
        networkEid: String,
        query: String?,
        page: Int,
        filteredEids: List<String>,
        excludeCurrentUser: Boolean,
    ): PageResponse<UserResponse> = withContext(dispatcher) {
        val answer = userRepository.searchUsers(networkEid, query, page, PAGE_SIZE)
        // When the current user is kept, me is null, and no user with an eid is removed by that
        // test.
        val me = if (excludeCurrentUser) userRepository.getCurrentUserEid() else null
        // copy replaces only the items, so the answer's other fields, such as its paging data,
        // stay as the server gave them.
        answer.copy(items = answer.items.filter { it.eid !in filteredEids && it.eid != me })
    }

    /** The signed-in user, to put first in a picker. */
    suspend fun currentUser(): UserResponse? = withContext(dispatcher) { userApi.getCurrentUser().blockingGet() }

    companion object {
        const val PAGE_SIZE = 8
    }
}
