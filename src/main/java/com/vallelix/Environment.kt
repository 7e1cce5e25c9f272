package com.vallelix

/**
 * The backend an installation talks to: where sign-in (auth) and the REST API live.
 */
data class Environment(
    val type: Type,
    val name: String,
    val apiBaseUrl: String,
    val authBaseUrl: String,
    val emitterUrl: String
) {
    /**
     * Stored by name in preferences, so renaming a constant makes a stored choice read back as
     * production.
     */
    enum class Type { PRODUCTION, STAGING, CUSTOM }

    /** Development environments may read local feature toggles and API versions. */
    val isDevelopmentBuild: Boolean
        get() = type != Type.PRODUCTION
}
