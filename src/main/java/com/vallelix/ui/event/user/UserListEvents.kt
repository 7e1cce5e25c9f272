package com.vallelix.ui.event.user

/** What a list of users asks its screen to do once. */
sealed class UserListEvents {
    data class NavigateToUserDetail(val networkId: String, val eid: String) : UserListEvents()

    /**
     * Carries no data: the screen only refuses the navigation to an anonymized user.
     */
    object BlockNavigateToAnonymizedUser : UserListEvents()

    data class NavigateToConversation(val networkEid: String, val recipientEid: String) : UserListEvents()
}
