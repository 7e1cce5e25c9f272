package com.vallelix.module.data.model.api.response

/**
 * The signed-in user's standing in a network: the permissions held and what must be done before the network
 * can be used. A precondition is pending when its field is not null.
 */
data class EndUserMetaDataResponse(
    val permissions: List<String>? = null,
    /** Terms and conditions to accept first. */
    val pendingTermsAndConditionsPrecondition: Precondition? = null,
    /** A privacy statement to accept first. */
    val pendingPrivacyStatementPrecondition: Precondition? = null,
    /** The user signed in with a temporary password and must set a new one first. */
    val resetTemporaryPasswordPrecondition: Precondition? = null
) {
    /**
     * A missing permissions list counts as holding none. Matching is exact string equality, so it
     * is case-sensitive.
     */
    fun hasPermission(permission: String): Boolean = permissions?.contains(permission) == true

    /** A step the user must take; [eid] names the document (terms, statement) it is about, when there is one. */
    data class Precondition(
        val eid: String? = null
    )

    /** What the server asks the app to report about the user's use (TrackingRepository keeps the latest entry). */
    data class TrackingInfo(val entries: List<TrackingEntry> = emptyList()) {
        /**
         * The key is always given, while the value may be null.
         */
        data class TrackingEntry(val key: String, val value: String?)
    }
}
