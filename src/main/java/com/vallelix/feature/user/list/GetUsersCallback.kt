package com.vallelix.feature.user.list

import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.usecase.GetUsersUseCase
import nl.vallelix.spar.R

/**
 * Puts a page of users into [viewModel]'s list and state. [resetList] (a new search or a cleared one)
 * replaces what is listed, and an empty answer then says that nothing matches.
 */
class GetUsersCallback(
    private val resetList: Boolean,
    private val viewModel: UserListViewModel,
) : GetUsersUseCase.Callback {

    override fun onSuccess(users: List<UserResponse>, total: Int, hasMore: Boolean) = with(viewModel) {
        // Later pages append to what is listed, and only a reset drops earlier results.
        if (resetList) usersList.clear()
        usersList.addAll(users)
        uiState.value = if (usersList.isEmpty()) {
            UserListUiState.Empty(if (resetList) stringProvider.getStringById(R.string.GENERIC_SEARCH_NOTHING_FOUND) else null)
        } else {
            // A copy, so later appends to usersList do not change a state that was already handed
            // out.
            UserListUiState.Success(usersList.toList(), total)
        }
        // Set right after Success or Empty when no pages remain. An inactive observer sees only
        // this last value.
        if (!hasMore) uiState.value = UserListUiState.AllUsersLoaded
    }

    override fun onError(throwable: Throwable) {
        // the network's terms are to be accepted first (the server refuses with 403)
        viewModel.uiState.value = if (throwable is ApiError && throwable.code == ApiError.Code.FORBIDDEN) {
            UserListUiState.DisplayTerms(throwable)
        } else {
            UserListUiState.Error(throwable)
        }
    }
}
