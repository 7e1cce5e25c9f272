package com.vallelix.extensions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transform

/**
 * Runs this flow for its side effects and emits nothing, typed as a flow of [T] so it can be
 * merged with flows that do emit [T] (e.g. an interactor's results).
 */
fun <T> Flow<*>.toTypedFlow(): Flow<T> = transform { }
