// Stand-in for the koptional library's RxJava 3 extensions (see ../Optional.kt).
package com.gojuno.koptional.rxjava3

import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import io.reactivex.rxjava3.core.Observable

/** Drops the [com.gojuno.koptional.None] items and unwraps the [Some] ones. */
fun <T : Any> Observable<out Optional<T>>.filterSome(): Observable<T> =
    filter { it is Some<T> }.map { (it as Some<T>).value }
