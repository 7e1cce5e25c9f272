package com.vallelix.feature.user.list

import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.ui.state.UiState

/** A list of users: loading a page, the users so far (of [Success.total]), all loaded, none, a failure. */
sealed class UserListUiState : UiState {
    object Loading : UserListUiState()

    data class Success(val users: List<UserResponse>, val total: Int) : UserListUiState()

    object AllUsersLoaded : UserListUiState()

    /**
     * GetUsersCallback sets the override only when the list was reset; otherwise it is null.
     */
    data class Empty(val descriptionOverride: String? = null) : UserListUiState()

    data class Error(val throwable: Throwable) : UserListUiState()

    /** The network's terms must be accepted first. */
    data class DisplayTerms(val apiError: ApiError) : UserListUiState()
}
