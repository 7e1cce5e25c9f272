package com.vallelix.feature.search.global

import androidx.annotation.DrawableRes

/** A row of the global search's lists. */
interface SearchUiModel

/** One result row: [eid] is what it opens (a comment's message), [parentMessageType] the kind of that message. */
data class SearchItemUiModel(
    val eid: String,
    val searchItemType: SearchItemType,
    val parentMessageType: String?,
    val title: String,
    val subtitle: String,
    val imageSource: ImageSource,
    val description: String?,
) : SearchUiModel {

    val targetEid: String get() = eid

    /** The kinds of rows; [toOriginalName] is the API's name. */
    enum class SearchItemType {
        UPDATE, COMMENT, USER, NEWS, PRIVATE_MESSAGE, DOCUMENT, EVENT, IMAGE, VIDEO, GROUP, BUSINESS_UNIT, DEPARTMENT, POLL, UNKNOWN;

        /**
         * The drilldown and results models convert this enum to the use case's SearchItemType with
         * valueOf(name). Renaming a constant in only one of the two enums throws there.
         */
        fun toOriginalName(): String = name
    }

    /** The row's picture: a drawable of the app, or an image from the server. */
    sealed class ImageSource {
        data class Local(@DrawableRes val resId: Int) : ImageSource()

        /**
         * A null url leaves the row showing the placeholder.
         */
        data class Api(val url: String?) : ImageSource()
    }
}

/** The heading of one type's results, with its number of hits. */
data class SearchTitleSectionUiModel(val title: String, val searchItemType: SearchItemUiModel.SearchItemType) : SearchUiModel {
    val type: SearchItemUiModel.SearchItemType get() = searchItemType
}

/** "Show all N" under one type's first results. */
data class SearchShowAllSectionUiModel(val title: String, val searchItemType: SearchItemUiModel.SearchItemType) : SearchUiModel

/** A filter chip; a null [searchItemType] is "all". */
data class FilterPillUiModel(val title: String, val searchItemType: SearchItemUiModel.SearchItemType?) {
    val type: SearchItemUiModel.SearchItemType? get() = searchItemType
    val text: String get() = title
}
