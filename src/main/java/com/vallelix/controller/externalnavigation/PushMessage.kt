package com.vallelix.controller.externalnavigation

import kotlinx.parcelize.Parcelize

/**
 * The payload of a tapped push notification (JSON, read with Gson): the network it belongs to
 * and the link of the item it is about.
 */
@Parcelize
data class PushMessage(
    val networkEid: String? = null,
    val url: String? = null
) : ExternalNavigator
