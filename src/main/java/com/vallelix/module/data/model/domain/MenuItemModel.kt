package com.vallelix.module.data.model.domain

import com.squareup.moshi.JsonClass
import java.net.URI

/**
 * An entry of the app's menu. Each subtype is read and written by its checked-in Moshi adapter
 * (MenuItemModel_<Subtype>JsonAdapter, found through @JsonClass); MoshiAdapterFactories chooses the
 * subtype by menuEntryType. Each subtype's menuEntryType defaults to its own kind.
 */
sealed class MenuItemModel {
    abstract val uri: URI
    abstract val title: String
    abstract val icon: IconModel
    /**
     * Each subtype defaults this to its own kind. Writing a model back out therefore keeps the key
     * that MoshiAdapterFactories uses to choose the subtype, even when the JSON it was read from
     * lacked it.
     */
    abstract val menuEntryType: MenuItemEntryType

    /** An integrated web app of the network, opened by its eid. */
    @JsonClass(generateAdapter = true)
    data class App(
        val eid: String,
        override val uri: URI,
        override val title: String,
        override val icon: IconModel,
        override val menuEntryType: MenuItemEntryType = MenuItemEntryType.APP
    ) : MenuItemModel()

    /** A link opened outside the app. */
    @JsonClass(generateAdapter = true)
    data class ExternalLink(
        override val uri: URI,
        override val title: String,
        override val icon: IconModel,
        override val menuEntryType: MenuItemEntryType = MenuItemEntryType.EXTERNAL_LINK
    ) : MenuItemModel()

    /** One of the app's own features, named by its uri. */
    @JsonClass(generateAdapter = true)
    data class Feature(
        override val uri: URI,
        override val title: String,
        override val icon: IconModel,
        override val menuEntryType: MenuItemEntryType = MenuItemEntryType.FEATURE
    ) : MenuItemModel()

    /** A link the app opens itself, already parsed into where it leads. */
    @JsonClass(generateAdapter = true)
    data class InternalDestination(
        override val uri: URI,
        override val title: String,
        override val icon: IconModel,
        val urlType: UrlType,
        override val menuEntryType: MenuItemEntryType = MenuItemEntryType.INTERNAL_DESTINATION
    ) : MenuItemModel()

    /** A link the app opens itself, parsed when tapped. */
    @JsonClass(generateAdapter = true)
    data class InternalLink(
        override val uri: URI,
        override val title: String,
        override val icon: IconModel,
        override val menuEntryType: MenuItemEntryType = MenuItemEntryType.INTERNAL_LINK
    ) : MenuItemModel()
}
