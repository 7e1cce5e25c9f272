package com.vallelix.module.data.model.api.response

/** One page of a list: [hasMore] when a next page exists; [total] the whole list's size where the server counts it. */
data class PageResponse<T>(val items: List<T> = emptyList(), val hasMore: Boolean = false, val total: Int = 0)
