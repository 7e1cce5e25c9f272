package com.vallelix.usecase.model

import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.HasBodyModel
import com.vallelix.module.data.model.domain.LocalizedGroupType
import java.util.Date

/** The kinds of global search results, as the API names them. */
enum class SearchItemType {
    /**
     * Keep UNKNOWN: from() falls back to it for any name it does not know.
     */
    UPDATE, COMMENT, USER, NEWS, PRIVATE_MESSAGE, DOCUMENT, EVENT, IMAGE, VIDEO, GROUP, BUSINESS_UNIT, DEPARTMENT, POLL, UNKNOWN;

    companion object {
        /**
         * Exact, case-sensitive match on the constant name, so "update" or null gives UNKNOWN
         * instead of throwing.
         */
        fun from(name: String?): SearchItemType = values().firstOrNull { it.name == name } ?: UNKNOWN
    }
}

/** One global search result. */
sealed interface SearchModelData {
    /**
     * Every result type carries one, including those that are not messages.
     */
    val eid: String
}

/** A result that is a message: its author, its text ([body]) and when it was posted ([createdAt], epoch millis). */
sealed interface SearchMessageModel : SearchModelData, HasBodyModel {
    val authorName: AuthorName?
    val authorAvatar: String?
    val createdAt: Long
}

/**
 * A class of its own, so a result may lack the name object or only the name inside it.
 */
data class AuthorName(val fullName: String?)

data class SearchUserModel(override val eid: String, val fullName: String?, val jobTitle: String?, val avatarUrl: String?) : SearchModelData

data class SearchUpdateModel(
    override val eid: String, override val authorName: AuthorName?, override val authorAvatar: String?,
    override val body: String?, override val createdAt: Long,
) : SearchMessageModel

data class SearchPollModel(
    override val eid: String, override val authorName: AuthorName?, override val authorAvatar: String?,
    override val body: String?, override val createdAt: Long,
) : SearchMessageModel

/** A comment; it opens the message it is on ([parentEid], of [parentMessageType]). */
data class SearchCommentModel(
    override val eid: String, val parentEid: String, val parentMessageType: String?, override val authorName: AuthorName?,
    override val authorAvatar: String?, override val body: String?, override val createdAt: Long,
) : SearchMessageModel

data class SearchConversationModel(
    override val eid: String, val conversationEid: String, override val authorName: AuthorName?, override val authorAvatar: String?,
    override val body: String?, override val createdAt: Long,
) : SearchMessageModel

data class SearchNewsModel(
    override val eid: String, val title: String, override val authorName: AuthorName?, override val authorAvatar: String?,
    override val body: String?, override val createdAt: Long,
) : SearchMessageModel

/**
 * Files, events, images and videos carry a Date, not the epoch millis the message results use.
 */
data class SearchDocumentModel(override val eid: String, val filename: String, val createdDate: Date) : SearchModelData

data class SearchEventModel(override val eid: String, val title: String, val createdDate: Date) : SearchModelData

data class SearchImageModel(override val eid: String, val name: String, val createdDate: Date) : SearchModelData

data class SearchVideoModel(override val eid: String, val name: String, val createdDate: Date) : SearchModelData

/**
 * Groups, business units and departments share one shape but stay separate types, so a when over
 * SearchModelData must handle each.
 */
data class SearchGroupModel(override val eid: String, val name: String, val numberOfMembers: Int, val imageUrl: String?) : SearchModelData

data class SearchBusinessUnitModel(override val eid: String, val name: String, val numberOfMembers: Int, val imageUrl: String?) : SearchModelData

data class SearchDepartmentModel(override val eid: String, val name: String, val numberOfMembers: Int, val imageUrl: String?) : SearchModelData

/** A filter of the results: all of them, or one type; with its number of hits. */
sealed class FilterModel {
    abstract val numberOfHits: Int

    /**
     * Counts the hits of all types together.
     */
    data class AllFilterModel(override val numberOfHits: Int) : FilterModel()

    /**
     * type may be UNKNOWN when the API names a type this app does not list.
     */
    data class SearchFilterModel(val type: SearchItemType, override val numberOfHits: Int) : FilterModel()
}

/** How the network names its groups: plain groups, or units of the organization under the network's own word. */
sealed class GenericGroup {
    /**
     * A when over GenericGroup must handle both kinds.
     */
    data class Basic(val groupType: GroupType) : GenericGroup()

    data class Organizational(val localizedGroupType: LocalizedGroupType) : GenericGroup()
}

/** One search: its results (for one type, or the first of each), the filters with their counts, whether more follow. */
data class SearchResultModel(
    val query: String,
    val type: SearchItemType?,
    val items: List<SearchModelData>,
    val filters: List<FilterModel>,
    val hasMore: Boolean,
)
