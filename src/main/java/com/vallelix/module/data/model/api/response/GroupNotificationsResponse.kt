package com.vallelix.module.data.model.api.response

/** A page of the user's groups of one kind with their notification switches; [allEnabled] when every one of them is on. */
data class GroupNotificationsResponse(
    val items: List<Item> = emptyList(),
    val hasMore: Boolean = false,
    val allEnabled: Boolean = false,
) {
    /**
     * A group whose enabled key is absent counts as switched on, unlike allEnabled, which defaults
     * to off.
     */
    data class Item(val groupEid: String = "", val name: String = "", val enabled: Boolean = true)
}
