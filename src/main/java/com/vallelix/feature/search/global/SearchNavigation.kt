package com.vallelix.feature.search.global

import com.vallelix.feature.search.global.SearchItemUiModel.SearchItemType

/** Where a tap in the global search leads; SearchNavigationHandler opens its screen. */
sealed class SearchNavigation {
    data class User(val userEid: String) : SearchNavigation()
    data class Update(val messageEid: String) : SearchNavigation()
    data class News(val messageEid: String) : SearchNavigation()
    data class Poll(val messageEid: String) : SearchNavigation()
    data class Event(val messageEid: String) : SearchNavigation()
    data class Conversation(val conversationEid: String) : SearchNavigation()
    data class Feedback(val url: Any) : SearchNavigation()
    data class AllResults(val type: SearchItemType, val query: String) : SearchNavigation()
    data class Image(val url: String, val name: String) : SearchNavigation()
    data class Video(val hls: String?, val url: String?, val name: String?) : SearchNavigation()
    data class Group(val eid: String) : SearchNavigation()
    data class FilePreview(val fileUrl: String, val fileName: String, val mimeType: String?, val networkEid: String) : SearchNavigation()

    companion object {
        /** The screen of result [model]: a comment opens the message it is on; files have no screen of their own here. */
        fun of(model: SearchItemUiModel): SearchNavigation? = when (model.searchItemType) {
            SearchItemType.USER -> User(model.eid)
            SearchItemType.UPDATE -> Update(model.eid)
            SearchItemType.POLL -> Poll(model.eid)
            SearchItemType.NEWS -> News(model.eid)
            SearchItemType.EVENT -> Event(model.eid)
            SearchItemType.PRIVATE_MESSAGE -> Conversation(model.eid)
            // Groups, business units and departments all open the same group screen by eid.
            SearchItemType.GROUP, SearchItemType.BUSINESS_UNIT, SearchItemType.DEPARTMENT -> Group(model.eid)
            // The parent type is matched exactly and is case sensitive. Any other value, including
            // null, opens the message as an update.
            SearchItemType.COMMENT -> when (model.parentMessageType) {
                "poll" -> Poll(model.eid)
                "news" -> News(model.eid)
                "event" -> Event(model.eid)
                else -> Update(model.eid)
            }
            // Files and unknown rows give no destination, so tapping them opens nothing.
            SearchItemType.DOCUMENT, SearchItemType.IMAGE, SearchItemType.VIDEO, SearchItemType.UNKNOWN -> null
        }
    }
}

/** Where the results list scrolls after a filter is chosen: the section of [type], or the top for "all". */
data class SearchScrollContext(val type: SearchItemType?) {
    /**
     * A null type is the "all" chip.
     */
    fun shouldScrollToTop(): Boolean = type == null
}

/** "Search for …": submits [query]. */
data class SearchQueryHeaderUiModel(val query: String) : SearchUiModel

/** A result offered while typing; a tap opens it. */
data class SearchSuggestionUiModel(val item: SearchItemUiModel) : SearchUiModel

/** The row under the results that asks for feedback on the search. */
object GlobalSearchFeedbackUiModel : SearchUiModel
