package com.vallelix.storage.repository.poll

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.FlowCollector

class AnswersFlowCollector<T>(
    private val collector: FlowCollector<List<*>>,
    private val pollEid: String
) : FlowCollector<T> {

    // Emits the answers stored for the poll, or an empty list when there are none.
    override suspend fun emit(value: T) {
        // The value must be a ConcurrentHashMap and the entry a List, or the cast throws
        // ClassCastException.
        val answers = (value as ConcurrentHashMap<*, *>)[pollEid] as List<*>? ?: emptyList<Any>()
        collector.emit(answers)
    }
}
