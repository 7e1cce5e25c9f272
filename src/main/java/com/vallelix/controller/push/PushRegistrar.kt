/*
 * Stand-in: the push service this app registers with can't be had here, so PushRegistrar only
 * logs where the real one would register the device's push token with the backend.
 */
package com.vallelix.controller.push

import com.vallelix.util.Logger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Registers this device for push messages once a user is signed in. Stand-in: logs the moment of
 * registration and registers nothing.
 */
@Singleton
class PushRegistrar @Inject constructor() {

    /** Called after every successful sign-in (password or SAML). */
    fun onLoggedIn() {
        // Only logs. Nothing is sent and no token is read here, so this is safe to call after
        // every sign-in.
        Logger.debug(TAG, "Signed in: push registration skipped (no push service in this build)")
    }

    /**
     * TAG stays private to this class.
     */
    private companion object {
        const val TAG = "PushRegistrar"
    }
}
