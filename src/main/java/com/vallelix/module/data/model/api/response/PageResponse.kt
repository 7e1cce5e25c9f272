package com.vallelix.module.data.model.api.response

/** One page of a list: [hasMore] when a next page exists. */
data class PageResponse<T>(val items: List<T> = emptyList(), val hasMore: Boolean = false)
