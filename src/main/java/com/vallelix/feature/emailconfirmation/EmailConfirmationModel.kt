package com.vallelix.feature.emailconfirmation

import com.vallelix.module.data.model.api.response.UserResponse

/**
 * What the e-mail confirmation flow works on: the network it happens in, with the address being confirmed
 * and the token of its link, and the signed-in user (null until loaded).
 */
data class EmailConfirmationModel(
    val networkInfo: NetworkInfo,
    val userResponse: UserResponse?
) {
    /**
     * The network ([eid], [name], emblem [thumbnail]) and the address to confirm there: [emailToConfirm] is
     * typed on the first screen or read from a confirmation link, which also brings its [token].
     */
    data class NetworkInfo(
        val eid: String,
        val name: String,
        val thumbnail: String?,
        val emailToConfirm: String?,
        val token: String?
    )
}
