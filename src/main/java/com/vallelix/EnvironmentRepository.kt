package com.vallelix

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Keeps the chosen backend environment in the app's preferences. A custom environment is one base
 * URL that serves the API under api/ and sign-in under auth/.
 */
class EnvironmentRepository(private val preferences: SharedPreferences) {

    fun provideEnvironment(): Environment {
        // A missing or unknown stored name reads as production, for example a type renamed after
        // it was stored.
        val type = preferences.getString(KEY_TYPE, null)
            ?.let { stored -> Environment.Type.values().firstOrNull { it.name == stored } }
            ?: Environment.Type.PRODUCTION
        return when (type) {
            // A custom type without a stored URL falls back to production rather than failing.
            Environment.Type.CUSTOM -> custom(preferences.getString(KEY_CUSTOM_URL, null) ?: return PRODUCTION)
            Environment.Type.STAGING -> STAGING
            Environment.Type.PRODUCTION -> PRODUCTION
        }
    }

    /** The environments the chooser offers; the custom one only once a URL was set. */
    fun availableEnvironments(): List<Environment> =
        listOfNotNull(PRODUCTION, STAGING, preferences.getString(KEY_CUSTOM_URL, null)?.let(::custom))

    fun storeEnvironment(environment: Environment) {
        // commit rather than apply, so the write is on disk before the caller rebuilds the graph
        // and restarts.
        preferences.edit(commit = true) {
            putString(KEY_TYPE, environment.type.name)
            if (environment.type == Environment.Type.CUSTOM) putString(KEY_CUSTOM_URL, environment.apiBaseUrl.removeSuffix("api/"))
        }
    }

    companion object {
        private const val KEY_TYPE = "environment_type"
        private const val KEY_CUSTOM_URL = "environment_custom_url"

        val PRODUCTION = Environment(
            Environment.Type.PRODUCTION, "Production",
            "https://api.vallelix.nl/api/", "https://api.vallelix.nl/auth/", "https://emitter.vallelix.nl/"
        )
        val STAGING = Environment(
            Environment.Type.STAGING, "Staging",
            "https://api.staging.vallelix.nl/api/", "https://api.staging.vallelix.nl/auth/", "https://emitter.staging.vallelix.nl/"
        )

        /** An environment on one base URL, such as a server on this machine. */
        @JvmStatic
        fun custom(baseUrl: String): Environment {
            val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
            return Environment(Environment.Type.CUSTOM, "Custom", base + "api/", base + "auth/", base + "emitter/")
        }
    }
}
