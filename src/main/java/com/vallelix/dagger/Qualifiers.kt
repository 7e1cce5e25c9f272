package com.vallelix.dagger

import javax.inject.Qualifier

/** The Rx scheduler for blocking work (disk, network). */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class IoScheduler

/** The coroutine dispatcher for blocking work (disk, network). */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class IoDispatcher

/** The coroutine dispatcher of the main thread. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class MainDispatcher
