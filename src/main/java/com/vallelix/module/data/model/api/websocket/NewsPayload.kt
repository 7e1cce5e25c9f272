package com.vallelix.module.data.model.api.websocket

/** A live change of a news item: [eventType] happened to [newsEid]. */
data class NewsPayload(val newsEid: String, val eventType: EventType) {
    /**
     * Both end a copy that until then has the status DUPLICATED.
     */
    enum class EventType { DUPLICATION_SUCCEEDED, DUPLICATION_FAILED }
}
