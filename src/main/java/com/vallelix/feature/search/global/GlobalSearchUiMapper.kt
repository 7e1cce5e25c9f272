/*
 * Turns search-domain results into the UI models the global search screen shows: one row per hit,
 * a header per result section, an optional "show all" row per section, and filter pills. Localized
 * text comes from the injected Context, relative times from DateUtil, and message timestamps and
 * body previews from CommonMappers. The class holds no mutable state, so calls can come in any
 * order. mapSearchItemType is the single translation from domain type to UI type, and every
 * section, show-all and pill model goes through it, so they all carry the same UI type as the rows
 * they head.
 */
package com.vallelix.feature.search.global

import android.content.Context

import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.LocalizedGroupType
import com.vallelix.ui.models.mappers.CommonMappers
import com.vallelix.usecase.model.FilterModel
import com.vallelix.usecase.model.GenericGroup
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
import com.vallelix.usecase.model.SearchUpdateModel
import com.vallelix.usecase.model.SearchUserModel
import com.vallelix.usecase.model.SearchVideoModel
import com.vallelix.util.DateUtil

import nl.vallelix.spar.R

/**
 * The three constructor dependencies are only read, never reassigned; every string is resolved on
 * each call against the current Context resources.
 */
class GlobalSearchUiMapper(
    private val context: Context,
    private val commonMappers: CommonMappers,
    private val dateUtil: DateUtil
) {

    /**
     * The when has no else branch, so SearchModelData must be a sealed type and adding a subtype
     * will fail to compile here until it gets its own branch. User and message-like hits (update,
     * poll, comment, conversation) show an avatar with a placeholder fallback. News and file-like
     * hits (document, event, image, video) show a fixed local icon. Group-like hits show the
     * remote image URL with no fallback. Only the four message-like kinds get a description; the
     * other kinds set it to null.
     */
    fun mapToSearchItemUiModel(searchModelData: SearchModelData): SearchItemUiModel =
        when (searchModelData) {
            is SearchUserModel -> SearchItemUiModel(
                eid = searchModelData.eid,
                searchItemType = SearchItemUiModel.SearchItemType.USER,
                parentMessageType = null,
                title = searchModelData.fullName.orEmpty(),
                subtitle = searchModelData.jobTitle.orEmpty(),
                imageSource = searchModelData.avatarUrl.replaceWithPlaceHolderIfEmpty(),
                description = null,
            )

            is SearchUpdateModel -> SearchItemUiModel(
                eid = searchModelData.eid,
                searchItemType = SearchItemUiModel.SearchItemType.UPDATE,
                parentMessageType = null,
                title = searchModelData.authorName?.fullName.orEmpty(),
                subtitle = dateUtil.timeSince(commonMappers.timestamp(searchModelData)),
                imageSource = searchModelData.authorAvatar.replaceWithPlaceHolderIfEmpty(),
                description = commonMappers.body(searchModelData, false, 200).displayText
            )

            is SearchPollModel -> SearchItemUiModel(
                eid = searchModelData.eid,
                searchItemType = SearchItemUiModel.SearchItemType.POLL,
                parentMessageType = null,
                title = searchModelData.authorName?.fullName.orEmpty(),
                subtitle = dateUtil.timeSince(commonMappers.timestamp(searchModelData)),
                imageSource = searchModelData.authorAvatar.replaceWithPlaceHolderIfEmpty(),
                description = commonMappers.body(searchModelData, false, 200).displayText
            )

            is SearchCommentModel -> SearchItemUiModel(
                eid = searchModelData.parentEid,
                searchItemType = SearchItemUiModel.SearchItemType.COMMENT,
                parentMessageType = searchModelData.parentMessageType,
                title = searchModelData.authorName?.fullName.orEmpty(),
                subtitle = dateUtil.timeSince(commonMappers.timestamp(searchModelData)),
                imageSource = searchModelData.authorAvatar.replaceWithPlaceHolderIfEmpty(),
                description = commonMappers.body(searchModelData, false, 200).displayText
            )

            is SearchConversationModel -> SearchItemUiModel(
                eid = searchModelData.conversationEid,
                searchItemType = SearchItemUiModel.SearchItemType.PRIVATE_MESSAGE,
                parentMessageType = null,
                title = searchModelData.authorName?.fullName.orEmpty(),
                subtitle = dateUtil.timeSince(commonMappers.timestamp(searchModelData)),
                imageSource = searchModelData.authorAvatar.replaceWithPlaceHolderIfEmpty(),
                description = commonMappers.body(searchModelData, false, 200).displayText
            )

            is SearchNewsModel -> SearchItemUiModel(
                eid = searchModelData.eid,
                searchItemType = SearchItemUiModel.SearchItemType.NEWS,
                parentMessageType = null,
                title = searchModelData.title,
                subtitle = dateUtil.timeSince(commonMappers.timestamp(searchModelData)),
                imageSource = SearchItemUiModel.ImageSource.Local(R.drawable.ic_news_rounded),
                description = commonMappers.body(searchModelData, false, 200).displayText
            )

            is SearchDocumentModel -> SearchItemUiModel(
                eid = searchModelData.eid,
                searchItemType = SearchItemUiModel.SearchItemType.DOCUMENT,
                parentMessageType = null,
                title = searchModelData.filename,
                subtitle = dateUtil.timeSince(searchModelData.createdDate.time),
                imageSource = SearchItemUiModel.ImageSource.Local(R.drawable.ic_files_rounded),
                description = null
            )

            is SearchEventModel -> SearchItemUiModel(
                eid = searchModelData.eid,
                searchItemType = SearchItemUiModel.SearchItemType.EVENT,
                parentMessageType = null,
                title = searchModelData.title,
                subtitle = dateUtil.timeSince(searchModelData.createdDate.time),
                imageSource = SearchItemUiModel.ImageSource.Local(R.drawable.event_reminder_icon),
                description = null
            )

            is SearchImageModel -> SearchItemUiModel(
                eid = searchModelData.eid,
                searchItemType = SearchItemUiModel.SearchItemType.IMAGE,
                parentMessageType = null,
                title = searchModelData.name,
                subtitle = dateUtil.timeSince(searchModelData.createdDate.time),
                imageSource = SearchItemUiModel.ImageSource.Local(R.drawable.ic_collections_rounded),
                description = null
            )

            is SearchVideoModel -> SearchItemUiModel(
                eid = searchModelData.eid,
                searchItemType = SearchItemUiModel.SearchItemType.VIDEO,
                parentMessageType = null,
                title = searchModelData.name,
                subtitle = dateUtil.timeSince(searchModelData.createdDate.time),
                imageSource = SearchItemUiModel.ImageSource.Local(R.drawable.ic_video_rounded),
                description = null
            )

            is SearchGroupModel -> SearchItemUiModel(
                eid = searchModelData.eid,
                searchItemType = SearchItemUiModel.SearchItemType.GROUP,
                parentMessageType = null,
                title = searchModelData.name,
                subtitle = context.resources.getQuantityString(
                    R.plurals.GROUP_SEARCH_CELL_SUBTITLE_TEXT,
                    searchModelData.numberOfMembers,
                    searchModelData.numberOfMembers
                ),
                imageSource = SearchItemUiModel.ImageSource.Api(searchModelData.imageUrl),
                description = null
            )

            is SearchBusinessUnitModel -> SearchItemUiModel(
                eid = searchModelData.eid,
                searchItemType = SearchItemUiModel.SearchItemType.BUSINESS_UNIT,
                parentMessageType = null,
                title = searchModelData.name,
                subtitle = context.resources.getQuantityString(
                    R.plurals.GROUP_SEARCH_CELL_SUBTITLE_TEXT,
                    searchModelData.numberOfMembers,
                    searchModelData.numberOfMembers
                ),
                imageSource = SearchItemUiModel.ImageSource.Api(searchModelData.imageUrl),
                description = null
            )

            is SearchDepartmentModel -> SearchItemUiModel(
                eid = searchModelData.eid,
                searchItemType = SearchItemUiModel.SearchItemType.DEPARTMENT,
                parentMessageType = null,
                title = searchModelData.name,
                subtitle = context.resources.getQuantityString(
                    R.plurals.GROUP_SEARCH_CELL_SUBTITLE_TEXT,
                    searchModelData.numberOfMembers,
                    searchModelData.numberOfMembers
                ),
                imageSource = SearchItemUiModel.ImageSource.Api(searchModelData.imageUrl),
                description = null
            )
        }

    /**
     * The header text comes from mapTitleText, the same helper the filter pills use, so a section
     * header and its pill show identical text for the same type and count. UNKNOWN yields an empty
     * title rather than null.
     */
    fun mapToTitleSectionUiModel(
        searchItemType: SearchItemType,
        numberOfHits: Int,
        localizedBusinessUnit: GenericGroup,
        localizedDepartment: GenericGroup
    ): SearchTitleSectionUiModel =
        SearchTitleSectionUiModel(
            title = searchItemType.mapTitleText(
                numberOfHits = numberOfHits,
                localizedBusinessUnit = localizedBusinessUnit,
                localizedDepartment = localizedDepartment
            ),
            searchItemType = mapSearchItemType(searchItemType)
        )

    /**
     * Returns null only for UNKNOWN, so callers must handle a section with no show-all row. For
     * example, UPDATE with 42 hits formats SEARCH_UPDATE_LOAD_MORE with 42.
     */
    fun mapToShowAllSectionUiModel(
        searchItemType: SearchItemType,
        numberOfHits: Int,
        localizedBusinessUnit: GenericGroup,
        localizedDepartment: GenericGroup
    ): SearchShowAllSectionUiModel? =
        when (searchItemType) {
            SearchItemType.UPDATE -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_UPDATE_LOAD_MORE, numberOfHits),
                searchItemType = mapSearchItemType(searchItemType)
            )

            SearchItemType.COMMENT -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_COMMENT_LOAD_MORE, numberOfHits),
                searchItemType = mapSearchItemType(searchItemType)
            )

            SearchItemType.USER -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_USER_LOAD_MORE, numberOfHits),
                searchItemType = mapSearchItemType(searchItemType)
            )

            SearchItemType.NEWS -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_NEWS_LOAD_MORE, numberOfHits),
                searchItemType = mapSearchItemType(searchItemType)
            )

            SearchItemType.PRIVATE_MESSAGE -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_PRIVATE_MESSAGE_LOAD_MORE, numberOfHits),
                searchItemType = mapSearchItemType(searchItemType)
            )

            SearchItemType.DOCUMENT -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_FILE_LOAD_MORE, numberOfHits),
                searchItemType = mapSearchItemType(searchItemType)
            )

            SearchItemType.EVENT -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_EVENT_LOAD_MORE, numberOfHits),
                searchItemType = mapSearchItemType(searchItemType)
            )

            SearchItemType.IMAGE -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_IMAGE_LOAD_MORE, numberOfHits),
                searchItemType = mapSearchItemType(searchItemType)
            )

            SearchItemType.VIDEO -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_VIDEO_LOAD_MORE, numberOfHits),
                searchItemType = mapSearchItemType(searchItemType)
            )

            // A plain group section always uses a Basic group, so it ignores both localized
            // arguments and always gets the generic group wording.
            SearchItemType.GROUP -> SearchShowAllSectionUiModel(
                title = mapGroupShowAllSection(numberOfHits = numberOfHits, localizedBusinessUnit = GenericGroup.Basic(GroupType.BASIC)),
                searchItemType = mapSearchItemType(searchItemType)
            )

            // If the caller's localizedBusinessUnit is Basic, this section gets the generic group
            // wording; only an Organizational value yields a business-unit-specific string.
            SearchItemType.BUSINESS_UNIT -> SearchShowAllSectionUiModel(
                title = mapGroupShowAllSection(numberOfHits = numberOfHits, localizedBusinessUnit = localizedBusinessUnit),
                searchItemType = mapSearchItemType(searchItemType)
            )

            // The department's localized group is passed into the parameter named
            // localizedBusinessUnit. That helper uses this parameter for any group kind, so the
            // name alone does not mean business unit.
            SearchItemType.DEPARTMENT -> SearchShowAllSectionUiModel(
                title = mapGroupShowAllSection(numberOfHits = numberOfHits, localizedBusinessUnit = localizedDepartment),
                searchItemType = mapSearchItemType(searchItemType)
            )

            SearchItemType.POLL -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_POLL_LOAD_MORE, numberOfHits),
                searchItemType = mapSearchItemType(searchItemType)
            )

            // UNKNOWN has no load-more string, so no show-all model is built.
            SearchItemType.UNKNOWN -> null
        }

    /**
     * Resolved on each call, so the text follows the current locale of the Context resources.
     */
    fun getDownloadStartedString(): String = context.getString(R.string.DOWNLOAD_STARTED)

    /**
     * The "all" pill has a null searchItemType, which sets it apart from every type-specific pill,
     * and it uses its own total count in SEARCH_FILTER_ALL.
     */
    fun mapToFilterPill(
        filterModel: FilterModel,
        localizedBusinessUnit: GenericGroup,
        localizedDepartment: GenericGroup
    ): FilterPillUiModel = when (filterModel) {
        is FilterModel.AllFilterModel -> {
            FilterPillUiModel(
                title = context.getString(R.string.SEARCH_FILTER_ALL, filterModel.numberOfHits),
                searchItemType = null
            )
        }

        is FilterModel.SearchFilterModel -> {
            // Type-specific pills reuse mapTitleText, so a GROUP pill ignores the localized
            // groups, and an UNKNOWN filter gets an empty title but still carries the UNKNOWN UI
            // type.
            FilterPillUiModel(
                title = filterModel.type.mapTitleText(
                    numberOfHits = filterModel.numberOfHits,
                    localizedBusinessUnit = localizedBusinessUnit,
                    localizedDepartment = localizedDepartment
                ),
                searchItemType = mapSearchItemType(filterModel.type)
            )
        }
    }

    /**
     * A one-to-one, exhaustive mapping with no else, so a new domain SearchItemType fails to
     * compile until a matching UI type is added here. UNKNOWN maps to UNKNOWN instead of being
     * dropped.
     */
    fun mapSearchItemType(searchItemType: SearchItemType): SearchItemUiModel.SearchItemType =
        when (searchItemType) {
            SearchItemType.UPDATE -> SearchItemUiModel.SearchItemType.UPDATE
            SearchItemType.COMMENT -> SearchItemUiModel.SearchItemType.COMMENT
            SearchItemType.USER -> SearchItemUiModel.SearchItemType.USER
            SearchItemType.NEWS -> SearchItemUiModel.SearchItemType.NEWS
            SearchItemType.PRIVATE_MESSAGE -> SearchItemUiModel.SearchItemType.PRIVATE_MESSAGE
            SearchItemType.DOCUMENT -> SearchItemUiModel.SearchItemType.DOCUMENT
            SearchItemType.EVENT -> SearchItemUiModel.SearchItemType.EVENT
            SearchItemType.IMAGE -> SearchItemUiModel.SearchItemType.IMAGE
            SearchItemType.VIDEO -> SearchItemUiModel.SearchItemType.VIDEO
            SearchItemType.GROUP -> SearchItemUiModel.SearchItemType.GROUP
            SearchItemType.BUSINESS_UNIT -> SearchItemUiModel.SearchItemType.BUSINESS_UNIT
            SearchItemType.DEPARTMENT -> SearchItemUiModel.SearchItemType.DEPARTMENT
            SearchItemType.POLL -> SearchItemUiModel.SearchItemType.POLL
            SearchItemType.UNKNOWN -> SearchItemUiModel.SearchItemType.UNKNOWN
        }

    /**
     * Picks the load-more string from the group's kind. Basic gets the generic group string, and
     * an Organizational group picks by its LocalizedGroupType. The inner when over the enum has no
     * else, so a new LocalizedGroupType must be added here and in mapGroupTitleSection.
     */
    private fun mapGroupShowAllSection(localizedBusinessUnit: GenericGroup, numberOfHits: Int) =
        when (localizedBusinessUnit) {
            is GenericGroup.Basic -> context.getString(R.string.SEARCH_GROUP_LOAD_MORE, numberOfHits)
            is GenericGroup.Organizational -> when (localizedBusinessUnit.localizedGroupType) {
                // For example, an Organizational group with BUSINESS_UNIT and 7 hits formats
                // SEARCH_business_unit_LOAD_MORE with 7.
                LocalizedGroupType.BUSINESS_UNIT -> context.getString(R.string.SEARCH_business_unit_LOAD_MORE, numberOfHits)
                LocalizedGroupType.DEPARTMENT -> context.getString(R.string.SEARCH_department_LOAD_MORE, numberOfHits)
                LocalizedGroupType.LOCAL_DEPARTMENT -> context.getString(R.string.SEARCH_local_department_LOAD_MORE, numberOfHits)
                LocalizedGroupType.DIVISION -> context.getString(R.string.SEARCH_division_LOAD_MORE, numberOfHits)
                LocalizedGroupType.LOCATION -> context.getString(R.string.SEARCH_location_LOAD_MORE, numberOfHits)
                LocalizedGroupType.STORE -> context.getString(R.string.SEARCH_store_LOAD_MORE, numberOfHits)
                LocalizedGroupType.TEAM -> context.getString(R.string.SEARCH_team_LOAD_MORE, numberOfHits)
                LocalizedGroupType.REGION -> context.getString(R.string.SEARCH_region_LOAD_MORE, numberOfHits)
            }
        }

    /**
     * Both null and "" become the local avatar placeholder. A string made only of spaces is not
     * empty, so it is still sent on as an Api source. In the else branch this is smart-cast to
     * non-null String because of the isNullOrEmpty check.
     */
    private fun String?.replaceWithPlaceHolderIfEmpty() =
        if (this.isNullOrEmpty()) {
            SearchItemUiModel.ImageSource.Local(R.drawable.icons_user_avatar_placeholder)
        } else {
            SearchItemUiModel.ImageSource.Api(this)
        }


    /**
     * Builds the section-header and pill text for a type by formatting its section string with the
     * hit count. The three group-like types go through mapGroupTitleSection so that organizational
     * groups can use their localized wording.
     */
    private fun SearchItemType.mapTitleText(numberOfHits: Int, localizedBusinessUnit: GenericGroup, localizedDepartment: GenericGroup): String =
        when (this) {
            SearchItemType.UPDATE -> context.getString(R.string.SEARCH_UPDATE_SECTION, numberOfHits)
            SearchItemType.COMMENT -> context.getString(R.string.SEARCH_COMMENT_SECTION, numberOfHits)
            SearchItemType.USER -> context.getString(R.string.SEARCH_USER_SECTION, numberOfHits)
            SearchItemType.NEWS -> context.getString(R.string.SEARCH_NEWS_SECTION, numberOfHits)
            // Private messages take SEARCH_USER_PRIVATE_MESSAGE, which breaks the SEARCH_X_SECTION
            // naming pattern the other types follow.
            SearchItemType.PRIVATE_MESSAGE -> context.getString(R.string.SEARCH_USER_PRIVATE_MESSAGE, numberOfHits)
            SearchItemType.DOCUMENT -> context.getString(R.string.SEARCH_FILE_SECTION, numberOfHits)
            SearchItemType.EVENT -> context.getString(R.string.SEARCH_EVENT_SECTION, numberOfHits)
            SearchItemType.IMAGE -> context.getString(R.string.SEARCH_IMAGE_SECTION, numberOfHits)
            SearchItemType.VIDEO -> context.getString(R.string.SEARCH_VIDEO_SECTION, numberOfHits)
            SearchItemType.GROUP -> mapGroupTitleSection(numberOfHits = numberOfHits, localizedBusinessUnit = GenericGroup.Basic(GroupType.BASIC))
            SearchItemType.BUSINESS_UNIT -> mapGroupTitleSection(numberOfHits = numberOfHits, localizedBusinessUnit = localizedBusinessUnit)
            SearchItemType.DEPARTMENT -> mapGroupTitleSection(numberOfHits = numberOfHits, localizedBusinessUnit = localizedDepartment)
            SearchItemType.POLL -> context.getString(R.string.SEARCH_POLL_SECTION, numberOfHits)
            // UNKNOWN returns an empty string instead of throwing, so callers still get a non-null
            // title.
            SearchItemType.UNKNOWN -> ""
        }

    /**
     * Mirrors mapGroupShowAllSection but picks the SECTION strings instead of the LOAD_MORE ones.
     * The two must stay in step so that a section's header and its show-all row name the same
     * group kind.
     */
    private fun mapGroupTitleSection(localizedBusinessUnit: GenericGroup, numberOfHits: Int): String =
        when (localizedBusinessUnit) {
            is GenericGroup.Basic -> context.getString(R.string.SEARCH_GROUP_SECTION, numberOfHits)
            is GenericGroup.Organizational -> when (localizedBusinessUnit.localizedGroupType) {
                LocalizedGroupType.BUSINESS_UNIT -> context.getString(R.string.SEARCH_business_unit_SECTION, numberOfHits)
                LocalizedGroupType.DEPARTMENT -> context.getString(R.string.SEARCH_department_SECTION, numberOfHits)
                LocalizedGroupType.LOCAL_DEPARTMENT -> context.getString(R.string.SEARCH_local_department_SECTION, numberOfHits)
                LocalizedGroupType.DIVISION -> context.getString(R.string.SEARCH_division_SECTION, numberOfHits)
                LocalizedGroupType.LOCATION -> context.getString(R.string.SEARCH_location_SECTION, numberOfHits)
                LocalizedGroupType.STORE -> context.getString(R.string.SEARCH_store_SECTION, numberOfHits)
                LocalizedGroupType.TEAM -> context.getString(R.string.SEARCH_team_SECTION, numberOfHits)
                LocalizedGroupType.REGION -> context.getString(R.string.SEARCH_region_SECTION, numberOfHits)
            }
        }
}
