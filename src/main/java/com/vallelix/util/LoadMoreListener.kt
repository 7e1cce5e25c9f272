package com.vallelix.util

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Endless-scroll trigger for a list: when the user scrolls to within [VISIBLE_THRESHOLD] rows of
 * the end of [adapter], and no page is loading and more pages exist, it marks itself loading and
 * calls [onLoadMore]. The screen sets [loading] (also readable as [isLoading]) back from its state,
 * and [hasMore] when the last page arrived.
 */
class LoadMoreListener(
    private val adapter: RecyclerView.Adapter<*>,
    private val onLoadMore: () -> Unit
) : RecyclerView.OnScrollListener() {

    /** For callers that hand over a [LoadMore] object instead of a lambda. */
    constructor(adapter: RecyclerView.Adapter<*>, loadMore: LoadMore) : this(adapter, { loadMore.loadMore() })

    /** Asks for the next page. */
    fun interface LoadMore {
        fun loadMore()
    }

    /** A page is being loaded: no further page is asked for until it is false again. */
    @set:JvmName("assignLoading")
    var loading: Boolean = false

    /** Same as [loading]. */
    var isLoading: Boolean
        get() = loading
        /**
         * Renamed on the JVM: the setter of isLoading would be named setLoading, which clashes
         * with the fun setLoading below.
         */
        @JvmName("assignIsLoading")
        set(value) {
            loading = value
        }

    /** More pages exist after the items shown. */
    @set:JvmName("assignHasMore")
    var hasMore: Boolean = true

    /**
     * Plain setters for Java callers; they do the same as assigning the property.
     */
    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        trigger(recyclerView)
    }

    /** Asks for the next page now if the end of a non-empty list is in view (e.g. the first page was short). */
    fun trigger(recyclerView: RecyclerView) {
        // loading blocks further calls while the user keeps scrolling, until the screen sets it
        // back to false.
        if (loading || !hasMore || adapter.itemCount == 0) return
        // Layout managers other than linear and staggered grid never trigger.
        val lastVisible = lastVisiblePosition(recyclerView.layoutManager) ?: return
        if (lastVisible == RecyclerView.NO_POSITION) return
        // With 30 items and threshold 5, this fires once row 24 is visible.
        if (lastVisible >= adapter.itemCount - 1 - VISIBLE_THRESHOLD) {
            // Set before onLoadMore, so a call back into trigger from inside it returns at once.
            loading = true
            onLoadMore()
        }
    }

    /**
     * For a staggered grid, the highest last position of the spans; all NO_POSITION gives -1,
     * which trigger ignores.
     */
    private fun lastVisiblePosition(layoutManager: RecyclerView.LayoutManager?): Int? = when (layoutManager) {
        is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
        is StaggeredGridLayoutManager -> layoutManager.findLastVisibleItemPositions(null).maxOrNull()
        else -> null
    }

    companion object {
        /** Rows left below the last visible one when the next page is asked for. */
        const val VISIBLE_THRESHOLD = 5
    }
}
