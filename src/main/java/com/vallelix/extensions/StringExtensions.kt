package com.vallelix.extensions

import android.net.Uri

/** The empty string: `String.empty()`. */
fun String.Companion.empty(): String = ""

/** `null` for an empty string, else the string itself. */
fun String.emptyToNull(): String? = ifEmpty { null }

/** This text parsed as a [Uri]. */
fun String.toUri(): Uri = Uri.parse(this)

/** 1 for true, 0 for false. */
fun Boolean.toInt(): Int = if (this) 1 else 0
