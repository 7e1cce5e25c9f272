package com.vallelix.feature.search.global.usecase

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The query of the global search, shared by its screens (results, one type's list). */
@Singleton
class GlobalSearchQueryProvider @Inject constructor() {
    /**
     * Starts empty. There is one instance, so every screen reads the same query.
     */
    private val current = MutableStateFlow("")

    val query: StateFlow<String> get() = current

    fun submit(query: String) {
        // Trimmed, so " cat " and "cat" are the same query, and a StateFlow does not re-emit an
        // equal value.
        current.value = query.trim()
    }
}
