package com.vallelix.module.data.model.api.response

import com.google.gson.annotations.SerializedName

/**
 * The answer of the OAuth token endpoint to a password or refresh grant:
 * {"access_token": "...", "refresh_token": "...", "expires_in": 3600}. The lifetime is in seconds.
 */
data class TokenResponse(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("expires_in") val expiresIn: Int? = null
)
