package com.vallelix.extensions

import androidx.compose.foundation.lazy.LazyListState

/**
 * Whether a lazy list should ask for its next page: more pages exist, none is loading, and the
 * last visible item is within [threshold] items of the end of the list.
 */
fun LazyListState.shouldLoadMore(isLoading: Boolean, hasMore: Boolean, threshold: Int = 5): Boolean {
    if (isLoading || !hasMore) return false
    val total = layoutInfo.totalItemsCount
    // With no visible items, as before the first layout, there is nothing to load.
    val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return false
    // E.g. 30 items, threshold 5: true once index 24 is visible.
    return total > 0 && lastVisible >= total - 1 - threshold
}
