package com.vallelix.feature.activitycontrol

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Activity control of the open network: the items the user is locked out of, kept for the
 * session of one network.
 */
@Singleton
class LockoutRepository @Inject constructor() {
    /**
     * Touched only under this object's lock: reset is synchronized and clears it in place.
     */
    private val lockedOutEids = mutableSetOf<String>()

    /** Forgets the lock-outs, e.g. when another network is opened. */
    @Synchronized
    fun reset() {
        lockedOutEids.clear()
    }
}
