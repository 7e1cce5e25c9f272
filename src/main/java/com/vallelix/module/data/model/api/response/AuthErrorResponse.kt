package com.vallelix.module.data.model.api.response

import com.vallelix.module.data.model.error.AuthenticationError

/**
 * The body of a refused grant at the OAuth token endpoint: {"error": "invalid_grant", "backoff": 30}
 * (HTTP 400) or {"error": "rate_limited", "backoff": 30} (HTTP 429), with an optional "message".
 * The backoff is how many seconds the user must wait before trying again.
 */
data class AuthErrorResponse(
    val error: String? = null,
    val message: String? = null,
    val backoff: Int? = null
) {
    /**
     * Any other or missing error string maps to UNKNOWN.
     */
    val type: AuthenticationError.Type
        get() = when (error) {
            INVALID_GRANT -> AuthenticationError.Type.INVALID_GRANT
            RATE_LIMITED -> AuthenticationError.Type.RATE_LIMITED
            else -> AuthenticationError.Type.UNKNOWN
        }

    fun toAuthenticationError(): AuthenticationError =
        AuthenticationError(type, message ?: error, backoff?.coerceAtLeast(0) ?: 0)

    companion object {
        const val INVALID_GRANT = "invalid_grant"
        const val RATE_LIMITED = "rate_limited"
    }
}
