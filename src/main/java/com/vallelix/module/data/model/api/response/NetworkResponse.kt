package com.vallelix.module.data.model.api.response

/**
 * A network the signed-in user belongs to, as the API returns it (GET networks, GET networks/{eid}) and as
 * the local database keeps it. A data class, so streams of the active network skip equal re-reads. The
 * defaults let Gson leave absent keys at sensible values.
 */
data class NetworkResponse(
    val eid: String = "",
    val name: String = "",
    val subdomain: String? = null,
    /** The network's web address; links to its host can be opened in the app. */
    val baseUrl: String = "",
    /** Where "support" points for this network; null or empty means the app's default. */
    val customSupportUrl: String? = null,
    /** The network's emblem picture; null when it has none. */
    val emblemThumbnailUrl: String? = null,
    val isEventsEnabled: Boolean = false,
    val pronounsEnabled: Boolean? = null,
    /** The network's feature toggles; null when the network reports none. */
    val features: FeaturesResponse? = null,
    /** The signed-in user's standing in this network. */
    val endUserMetaData: EndUserMetaDataResponse = EndUserMetaDataResponse(),
    /** The privacy statement in force; null when the network has none. */
    val privacyStatement: PrivacyStatement? = null,
    /** The network's branding; null when it has none, and the app's own colours apply. */
    val colors: Colors? = null,
    /** The network's own names of its kinds of groups (business units, departments). */
    val groupTypes: List<GroupTypeResponse>? = null
) {
    /** Whether the signed-in user holds [permission] in this network (e.g. "access_network_groups"). */
    fun hasPermission(permission: String): Boolean = endUserMetaData.hasPermission(permission)

    /**
     * Only the version travels with the network. Comparing it with the version last accepted tells
     * whether to ask again without fetching the text, which comes with PrivacyStatementResponse.
     * An absent key reads as version 0.
     */
    data class PrivacyStatement(
        /** Acceptance is remembered per version, so a new version is asked for again. */
        val version: Int = 0
    )

    /** Colours as "#RRGGBB" texts; one missing or malformed falls back to the app's own. */
    data class Colors(
        val toolbarBgColor: String? = null,
        val toolbarFgColor: String? = null,
        val networkLinkColor: String? = null,
        val networkButtonColor: String? = null
    )
}
