/*
 * Fetches one page of a user list and hands it to a Callback. Each getUsers call launches in a
 * scope on the injected main dispatcher, so both callback methods run on it. The SupervisorJob
 * keeps one failed request from cancelling the others in flight.
 */
package com.vallelix.usecase

import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.UserService
import com.vallelix.dagger.MainDispatcher
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.UserResponse
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Pages of one list of users from the server, answered on the main thread through a [Callback]. */
class GetUsersUseCase @Inject constructor(
    private val userService: UserService,
    private val apiErrorMapper: ApiErrorMapper,
    @MainDispatcher dispatcher: CoroutineDispatcher,
) {
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * The name of the chosen constant is sent to the server as the collection string.
     */
    enum class UsersCollectionType {
        NETWORK, GROUP_MEMBERS, BUSINESS_UNIT, AUDIENCE, BIRTHDAYS, LIKERS,
        REACTORS_ALL, REACTORS_LIKE, REACTORS_LOVE, REACTORS_CELEBRATE, REACTORS_LAUGH, REACTORS_SURPRISED, REACTORS_SAD,
        READERS, ACKNOWLEDGERS
    }

    interface Callback {
        /** [users] is the page; [total] the whole list's size; [hasMore] when a next page exists. */
        fun onSuccess(users: List<UserResponse>, total: Int, hasMore: Boolean)

        fun onError(throwable: Throwable)
    }

    fun getUsers(
        networkEid: String,
        groupId: String?,
        parentId: String?,
        rsvpFilter: MessageResponse.RsvpStatus?,
        searchTerm: String?,
        collectionType: UsersCollectionType,
        offset: Int,
        limit: Int,
        callback: Callback,
    ) {
        scope.launch {
            val page = try {
                // Filters left null are passed through as null; the RSVP filter goes out as its
                // enum name.
                userService.getUserList(networkEid, collectionType.name, groupId, parentId, rsvpFilter?.name, searchTerm, offset, limit)
            } catch (e: Exception) {
                // The error passes through the mapper first, and the return skips onSuccess.
                callback.onError(apiErrorMapper.map(e))
                return@launch
            }
            callback.onSuccess(page.items, page.total, page.hasMore)
        }
    }
}
