package com.vallelix.storage.repository.user

import com.vallelix.api.webservice.UserService
import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.util.Logger
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject
import javax.inject.Singleton

/** The signed-in user, as the API knows it. */
@Singleton
class UserRepository @Inject constructor(
    private val userService: UserService,
    @IoScheduler private val scheduler: Scheduler
) {

    /**
     * Asks the API for the signed-in user and blocks the calling thread until the answer is there
     * (the request itself runs on the IO scheduler, so the main thread may wait for it). Null when
     * the user can't be had (no connection, the session ended).
     */
    fun getCurrentUser(): UserResponse? = userService.getCurrentUser()
        .subscribeOn(scheduler)
        .doOnError { error -> Logger.reportWarning(TAG, "The signed-in user could not be loaded", error) }
        .onErrorComplete()
        .blockingGet()

    /** The signed-in user's eid; blocks like [getCurrentUser]. */
    fun getCurrentUserId(): String? = getCurrentUser()?.eid

    /**
     * In getCurrentUser, onErrorComplete turns a failed request into an empty result, so
     * blockingGet returns null. The failure is only logged as a warning under TAG.
     */
    private companion object {
        const val TAG = "UserRepository"
    }
}
