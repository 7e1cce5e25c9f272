package com.vallelix.util

import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleModel

/** An API version: numbers joined by dots, e.g. "2024.2.3". */
private val API_VERSION = Regex("""\d+(\.\d+)*""")

/** The well-formed API versions listed (comma-separated) in the local toggles, in their order. */
fun LocalFeatureToggleModel.extractApiVersions(): List<String> =
    apiVersions.split(',').map { it.trim() }.filter { API_VERSION.matches(it) }

/** Orders API versions by their numbers, part by part ("2024.10.1" after "2024.9.30"); a missing part counts as 0. */
fun apiVersionsComparator(): Comparator<String> = Comparator { first, second ->
    val a = first.split('.').map { it.toLongOrNull() ?: 0L }
    // A part that is not a number counts as 0 too, so "1.x" equals "1.0", and "1" equals "1.0".
    val b = second.split('.').map { it.toLongOrNull() ?: 0L }
    (0 until maxOf(a.size, b.size))
        .map { (a.getOrNull(it) ?: 0L).compareTo(b.getOrNull(it) ?: 0L) }
        .firstOrNull { it != 0 } ?: 0
}
