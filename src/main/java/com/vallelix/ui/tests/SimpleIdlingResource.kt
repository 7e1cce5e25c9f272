package com.vallelix.ui.tests

import androidx.test.espresso.IdlingResource

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A very simple implementation of an [IdlingResource] to be used in integration or acceptance tests.
 *
 * In order to use it in your acceptance / integration tests:
 *  1. Define & register an instance of this class.
 *  2. Set its state to non-idle (`false`) when you are performing an operation that needs to complete on a test
 *  3. Set its state to idle (`true`) back after the test is done
 *
 * Example:
 *
 *```
 * fun performLengthyUserAction() {
 *   simpleIdlingResource.setIdleState(false)
 *
 *   // perform lengthy operation, for example by clicking a button that triggers a network call
 *
 *   simpleIdlingResource.setIdleState(true)
 *```
 */
class SimpleIdlingResource : IdlingResource {

    /**
     * Written on the registering thread and read from whichever thread Espresso polls on, so the
     * field is volatile.
     */
    @Volatile
    private var mCallback: IdlingResource.ResourceCallback? = null

    // Idleness is controlled with this boolean.
    // True by default since most of the cases do not require waiting before performing assertions
    private val mIsIdleNow = AtomicBoolean(true)

    override fun getName(): String {
        return SimpleIdlingResource::class.java.name
    }

    override fun isIdleNow(): Boolean {
        return mIsIdleNow.get()
    }

    /**
     * Espresso polls isIdleNow(), so a flip to true is seen on its next check; no transition
     * callback is fired from here.
     */
    fun setIdleState(idle: Boolean) {
        mIsIdleNow.set(idle)
    }

    /**
     * The callback is never stored, so idleness is only noticed through polling isIdleNow().
     */
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback) {
    }
}
