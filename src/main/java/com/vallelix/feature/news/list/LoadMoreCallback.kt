package com.vallelix.feature.news.list

import androidx.lifecycle.ViewModelProvider

/** Asks the list's view model (shared through the activity) for the next page. */
class LoadMoreCallback(private val fragment: NewsListFragment) : () -> Unit {
    /**
     * Scoped to the activity, so this returns the same view model instance the list shares.
     */
    override fun invoke() =
        ViewModelProvider(fragment.requireActivity(), fragment.viewModelsFactory)[NewsListViewModel::class.java].loadMore()
}
