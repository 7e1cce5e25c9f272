/*
 * Turns a NewsListFilterState into the status list the news calls take, and into the texts for the
 * filter name and the empty list, all read through the injected StringProvider.
 */
package com.vallelix.feature.news.list

import com.vallelix.module.data.model.domain.HasStatusModel
import com.vallelix.usecase.StringProvider
import javax.inject.Inject
import nl.vallelix.spar.R

/** A news filter's statuses (drafts include the copies still being made) and its texts. */
class NewsListMapper @Inject constructor(private val stringProvider: StringProvider) {

    fun mapNewsFilterStateToApiStatus(filter: NewsListFilterState): List<HasStatusModel.Status> = when (filter) {
        NewsListFilterState.PUBLISHED -> listOf(HasStatusModel.Status.PUBLISHED)
        NewsListFilterState.SCHEDULED -> listOf(HasStatusModel.Status.SCHEDULED)
        // The draft filter asks for two statuses, so items in the DUPLICATED status are listed
        // together with real drafts.
        NewsListFilterState.DRAFT -> listOf(HasStatusModel.Status.DRAFT, HasStatusModel.Status.DUPLICATED)
    }

    fun getFilterName(filter: NewsListFilterState): String = stringProvider.getStringById(
        when (filter) {
            NewsListFilterState.PUBLISHED -> R.string.NEWS_FILTER_PUBLISHED
            NewsListFilterState.SCHEDULED -> R.string.NEWS_FILTER_SCHEDULED
            NewsListFilterState.DRAFT -> R.string.NEWS_FILTER_DRAFT
        }
    )

    /**
     * Only the published list gets the general empty title. Scheduled and draft share the filtered
     * title; for example, DRAFT gives NEWS_EMPTY_FILTERED_TITLE.
     */
    fun getEmptyStateTitle(filter: NewsListFilterState): String = stringProvider.getStringById(
        if (filter == NewsListFilterState.PUBLISHED) R.string.NEWS_EMPTY_TITLE else R.string.NEWS_EMPTY_FILTERED_TITLE
    )

    /**
     * The description, unlike the title, differs for each filter.
     */
    fun getEmptyStateDescription(filter: NewsListFilterState): String = stringProvider.getStringById(
        when (filter) {
            NewsListFilterState.PUBLISHED -> R.string.NEWS_EMPTY_DESCRIPTION
            NewsListFilterState.SCHEDULED -> R.string.NEWS_EMPTY_SCHEDULED_DESCRIPTION
            NewsListFilterState.DRAFT -> R.string.NEWS_EMPTY_DRAFT_DESCRIPTION
        }
    )
}
