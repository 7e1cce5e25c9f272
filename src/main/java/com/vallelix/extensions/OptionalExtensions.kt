package com.vallelix.extensions

import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

/** Drops the absent values of a flow of [Optional]s and unwraps the present ones. */
fun <T : Any> Flow<Optional<T>>.filterSome(): Flow<T> = filterIsInstance<Some<T>>().map { it.value }
