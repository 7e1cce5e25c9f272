package com.vallelix.controller.externalnavigation

import com.vallelix.usecase.ParseUrlForNavigationUseCase
import kotlinx.parcelize.Parcelize
import java.net.URI

/**
 * A web link that opened the app. The constructor throws on a string that is no URI.
 */
@Parcelize
data class AppLink(val url: String) : ExternalNavigator {
    /**
     * Runs on every construction, including when Parcelize rebuilds the link from a Parcel. A
     * string that isn't a URI throws URISyntaxException, so no AppLink with such a url can exist.
     */
    init {
        // The URI is only a syntax check; it is not kept.
        URI(url)
    }

    /** An invitation link that carries the e-mail address and code to sign in with. */
    fun isJoinNetworkLink(): Boolean = ParseUrlForNavigationUseCase.extractActivateAccountCredentials(url) != null

    /**
     * True when confirm-email credentials can be read from the url, the same way isJoinNetworkLink
     * does for activation credentials.
     */
    fun isConfirmEmailLink(): Boolean = ParseUrlForNavigationUseCase.extractConfirmEmailCredentials(url) != null
}
