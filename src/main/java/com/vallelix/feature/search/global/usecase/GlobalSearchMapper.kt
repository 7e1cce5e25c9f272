/*
 * Turns the search API's response into the result model. It builds an "all" filter whose count is
 * the sum of the type counts, then a filter for each known type with at least one hit. Each hit
 * becomes the model of its type, picked by matching the hit's type string, and hits of unknown
 * types are dropped. Fields that a hit may lack fall back to empty strings for names and titles.
 */
package com.vallelix.feature.search.global.usecase

import com.vallelix.module.data.model.api.response.SearchResponse
import com.vallelix.usecase.model.AuthorName
import com.vallelix.usecase.model.FilterModel
import com.vallelix.usecase.model.SearchBusinessUnitModel
import com.vallelix.usecase.model.SearchCommentModel
import com.vallelix.usecase.model.SearchConversationModel
import com.vallelix.usecase.model.SearchDepartmentModel
import com.vallelix.usecase.model.SearchDocumentModel
import com.vallelix.usecase.model.SearchEventModel
import com.vallelix.usecase.model.SearchGroupModel
import com.vallelix.usecase.model.SearchImageModel
import com.vallelix.usecase.model.SearchItemType
import com.vallelix.usecase.model.SearchModelData
import com.vallelix.usecase.model.SearchNewsModel
import com.vallelix.usecase.model.SearchPollModel
import com.vallelix.usecase.model.SearchResultModel
import com.vallelix.usecase.model.SearchUpdateModel
import com.vallelix.usecase.model.SearchUserModel
import com.vallelix.usecase.model.SearchVideoModel
import java.util.Date
import javax.inject.Inject

/** Turns the API's search answer into results and filters (all, then each type with hits); unknown types are left out. */
class GlobalSearchMapper @Inject constructor() {

    fun map(query: String, type: SearchItemType?, response: SearchResponse): SearchResultModel {
        // Unknown types and types with 0 hits are removed. If two keys map to the same type,
        // mapKeys keeps the last one.
        val counts = response.counts.mapKeys { SearchItemType.from(it.key) }.filterKeys { it != SearchItemType.UNKNOWN }.filterValues { it > 0 }
        // The filters follow the order of the response's counts. Counts of user 3, news 5 and an
        // unknown type 2 give All(8), then User(3), then News(5).
        val filters = listOf(FilterModel.AllFilterModel(counts.values.sum())) + counts.map { FilterModel.SearchFilterModel(it.key, it.value) }
        // mapNotNull drops the hits that map to null.
        return SearchResultModel(query, type, response.items.mapNotNull { map(it) }, filters, response.hasMore)
    }

    private fun map(hit: SearchResponse.Hit): SearchModelData? {
        val d = hit.data
        // Author and avatar come from the nested author. The user, group, business unit and
        // department rows use the hit's own avatarUrl instead.
        val author = d.author?.let { AuthorName(it.fullName) }
        val avatar = d.author?.avatarUrl
        // The `when` covers every type, and only UNKNOWN returns null.
        return when (SearchItemType.from(hit.type)) {
            SearchItemType.USER -> SearchUserModel(d.eid, d.fullName, d.jobTitle, d.avatarUrl)
            SearchItemType.UPDATE -> SearchUpdateModel(d.eid, author, avatar, d.body, d.createdAt)
            SearchItemType.POLL -> SearchPollModel(d.eid, author, avatar, d.body, d.createdAt)
            SearchItemType.COMMENT -> SearchCommentModel(d.eid, d.parentEid.orEmpty(), d.parentMessageType, author, avatar, d.body, d.createdAt)
            SearchItemType.PRIVATE_MESSAGE -> SearchConversationModel(d.eid, d.conversationEid.orEmpty(), author, avatar, d.body, d.createdAt)
            SearchItemType.NEWS -> SearchNewsModel(d.eid, d.title.orEmpty(), author, avatar, d.body, d.createdAt)
            // Documents, events, images and videos wrap createdAt in a Date. The other types pass
            // it on unchanged.
            SearchItemType.DOCUMENT -> SearchDocumentModel(d.eid, d.filename.orEmpty(), Date(d.createdAt))
            SearchItemType.EVENT -> SearchEventModel(d.eid, d.title.orEmpty(), Date(d.createdAt))
            SearchItemType.IMAGE -> SearchImageModel(d.eid, d.name.orEmpty(), Date(d.createdAt))
            SearchItemType.VIDEO -> SearchVideoModel(d.eid, d.name.orEmpty(), Date(d.createdAt))
            SearchItemType.GROUP -> SearchGroupModel(d.eid, d.name.orEmpty(), d.numberOfMembers, d.avatarUrl)
            SearchItemType.BUSINESS_UNIT -> SearchBusinessUnitModel(d.eid, d.name.orEmpty(), d.numberOfMembers, d.avatarUrl)
            SearchItemType.DEPARTMENT -> SearchDepartmentModel(d.eid, d.name.orEmpty(), d.numberOfMembers, d.avatarUrl)
            SearchItemType.UNKNOWN -> null
        }
    }
}
