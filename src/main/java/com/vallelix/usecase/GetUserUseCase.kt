package com.vallelix.usecase

import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.storage.repository.user.UserRepository
import javax.inject.Inject

/** The signed-in user. */
class GetUserUseCase @Inject constructor(private val userRepository: UserRepository) {
    /** The signed-in user, or null when it can't be had; blocks like [UserRepository.getCurrentUser]. */
    fun getActiveUser(): UserResponse? = userRepository.getCurrentUser()
}
