package com.vallelix.module.data.model.domain

/**
 * The kind of a menu entry, sent as "menuEntryType" in each entry; MoshiAdapterFactories picks the
 * MenuItemModel subtype by it.
 */
enum class MenuItemEntryType { APP, EXTERNAL_LINK, FEATURE, INTERNAL_DESTINATION, INTERNAL_LINK }
