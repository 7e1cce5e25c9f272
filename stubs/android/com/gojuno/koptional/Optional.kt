// Stand-in for the koptional library (an Optional type for RxJava streams, which cannot carry null), which is
// not served here: only the members the app calls.
package com.gojuno.koptional

/** A value that may be absent: [Some] holds one, [None] holds none. */
sealed class Optional<out T : Any> {
    abstract fun toNullable(): T?
}

data class Some<out T : Any>(val value: T) : Optional<T>() {
    override fun toNullable(): T = value
}

object None : Optional<Nothing>() {
    override fun toNullable(): Nothing? = null

    override fun toString() = "None"
}

/** [Some] for a value, [None] for null. */
fun <T : Any> T?.toOptional(): Optional<T> = if (this == null) None else Some(this)
