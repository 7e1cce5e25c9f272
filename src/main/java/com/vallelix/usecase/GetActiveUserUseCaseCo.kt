/*
 * Fetches the signed-in user, running the blocking blockingGet call on the IO dispatcher so the
 * suspending caller's thread is not held.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.UserService
import com.vallelix.module.data.model.api.response.UserResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.inject.Inject

/** The signed-in user (GET me). */
class GetActiveUserUseCaseCo @Inject constructor(private val userService: UserService) {
    suspend fun execute(): UserResponse = withContext(Dispatchers.IO) { userService.getCurrentUser().blockingGet() }
}
