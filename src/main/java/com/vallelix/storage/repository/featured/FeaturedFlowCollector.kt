package com.vallelix.storage.repository.featured

import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.ConcurrentHashMap

// Emits the featured posts stored for the given network and group, or an empty list when none are stored
class FeaturedFlowCollector<T>(
    private val collector: FlowCollector<List<*>>,
    private val networkEid: String,
    private val groupEid: String
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The unchecked cast assumes every emitted value is this map type; any other type throws
        // ClassCastException here.
        value as ConcurrentHashMap<FeaturedRepository.FeaturedKey, List<FeaturedPostModelDAO>>

        // A missing key yields an empty list, so downstream collectors always get a list and never
        // null.
        val result = value[FeaturedRepository.FeaturedKey(networkEid, groupEid)] ?: emptyList()
        collector.emit(result)
    }
}
