/*
 * Holds the news list screen as one immutable value: the paged list and its loading flags, the
 * active filter, the default recipient, and one-shot events for navigation, filters, live updates
 * and errors. Plain fields keep their value until they are replaced, while each OneShot carries an
 * event meant to be acted on once.
 */
package com.vallelix.feature.news.list

import com.vallelix.module.data.model.api.websocket.NewsPayload
import com.vallelix.module.data.model.domain.NewsModel
import com.vallelix.module.data.model.domain.RecipientGroupModel
import com.vallelix.viewmodel.rx.OneShot

/** What the news list shows; [recipientGroupModel] is where new news goes by default. */
data class NewsListState(
    val isLoading: Boolean = false,
    val hasMore: Boolean = false,
    val newsList: List<NewsModel> = emptyList(),
    val filterState: NewsListFilterState = NewsListFilterState.PUBLISHED,
    val recipientGroupModel: RecipientGroupModel? = null,
    val isSingleRecipient: Boolean = false,
    val isComposingAllowed: OneShot<Boolean> = OneShot.empty(),
    val onNavigateToComposeNews: OneShot<Unit> = OneShot.empty(),
    val onNavigateToEditNews: OneShot<EditNews> = OneShot.empty(),
    val updateEvent: OneShot<NewsPayload.EventType> = OneShot.empty(),
    val openFilters: OneShot<Unit> = OneShot.empty(),
    val error: OneShot<Throwable> = OneShot.empty(),
) {
    /**
     * Carries the eid of the news item to open in the editor.
     */
    data class EditNews(val newsEid: String)
}
