/*
 * Merges local toggles with toggles fetched from the network and keeps two merged snapshots in
 * shared preferences. Each network response goes into a state flow for live readers and is also
 * stored as the "latest" snapshot. onAppLaunched copies that snapshot into the "session" slot, so
 * the session value stays fixed while newer responses arrive and changes only at the next launch
 * call. Reads of the session value fall back to preferences when the in-memory copy is not set.
 */
package com.vallelix.storage.repository.featuretoggle

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.vallelix.module.data.model.api.response.FeaturesResponse
import com.vallelix.util.Logger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * A repository for handling different feature toggles
 */
class FeatureToggleRepositoryCo(
    private val context: Context,
    private val gson: Gson,
    private val localFeatureToggleRepository: LocalFeatureToggleRepositoryCo,
    private val logger: Logger
) {
    /**
     * Null until onAppLaunched runs; while it is null, every session read goes to preferences.
     */
    private var _combinedTogglesForSession: FeatureToggleModel? = null
    /**
     * Starts as null so readers can tell that no network response has arrived yet; it is held only
     * in memory and not persisted.
     */
    private val networkTogglesStorage = MutableStateFlow<FeaturesResponse?>(null)

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    @Suppress("SuspiciousGetterSetter")
    fun getCombinedTogglesForSession(): FeatureToggleModel {
        return _combinedTogglesForSession ?: getCombinedTogglesFromStorage(PREFS_KEY_COMBINED_TOGGLES_FOR_SESSION)
    }

    private fun setCombinedTogglesForSession(featureToggleModel: FeatureToggleModel) {
        _combinedTogglesForSession = featureToggleModel
        saveCombinedTogglesToStorage(PREFS_KEY_COMBINED_TOGGLES_FOR_SESSION, featureToggleModel)
    }

    /**
     * Emits only after both the local toggle flow and the network flow have produced a value, then
     * again whenever either one changes.
     */
    fun getCombinedTogglesFlow(): Flow<FeatureToggleModel> =
        localFeatureToggleRepository.getToggleFlow().combine(
            getNetworkTogglesFlow()
        ) { localToggles, networkToggles ->
            FeatureToggleModel.getCombinedToggles(networkToggles, localToggles)
        }

    // Property forms of the two getters, as several screens read them; renamed on the JVM so they do not clash.
    val combinedTogglesFlow: Flow<FeatureToggleModel> @JvmName("combinedTogglesFlow") get() = getCombinedTogglesFlow()
    val combinedTogglesBlocking: FeatureToggleModel @JvmName("combinedTogglesBlocking") get() = getCombinedTogglesBlocking()

    fun getCombinedTogglesBlocking(): FeatureToggleModel {
        // Blocks the calling thread until the first merged value exists, which cannot happen
        // before saveNetworkToggles has been called on this instance.
        return runBlocking { getCombinedTogglesFlow().first() }
    }

    fun getNetworkTogglesFlow(): Flow<FeaturesResponse> = networkTogglesStorage.asSharedFlow().filterNotNull()

    fun saveNetworkToggles(featuresResponse: FeaturesResponse) {
        networkTogglesStorage.tryEmit(featuresResponse)
        // Stored under the latest key, not the session key, so the session value picks this
        // response up only at the next onAppLaunched.
        saveCombinedTogglesToStorage(PREFS_KEY_COMBINED_TOGGLES_LATEST, getCombinedToggles(featuresResponse))
    }

    fun areNetworkTogglesAvailable(): Boolean {
        return networkTogglesStorage.value != null
    }

    fun onAppLaunched() {
        // If nothing is stored under the latest key, or it fails to parse, the session gets a
        // default FeatureToggleModel.
        setCombinedTogglesForSession(getCombinedTogglesFromStorage(PREFS_KEY_COMBINED_TOGGLES_LATEST))
    }

    private fun getCombinedToggles(featuresResponse: FeaturesResponse) =
        FeatureToggleModel.getCombinedToggles(featuresResponse, localFeatureToggleRepository.blockingGet())

    private fun saveCombinedTogglesToStorage(key: String, featureToggleModel: FeatureToggleModel) {
        // When serialization fails, the null passed to putString removes the key, so the next read
        // yields the default model.
        prefs.edit { putString(key, serializeToggles(featureToggleModel)) }
    }

    private fun getCombinedTogglesFromStorage(key: String): FeatureToggleModel {
        val serializedToggles = prefs.getString(key, null)
        return serializedToggles?.let(::deserializeToggles) ?: FeatureToggleModel()
    }

    private fun serializeToggles(featureToggleModel: FeatureToggleModel): String? {
        return try {
            gson.toJson(featureToggleModel)
        } catch (e: Exception) {
            logger.report("Error serializing toggles", e)
            null
        }
    }

    private fun deserializeToggles(serializedString: String): FeatureToggleModel? {
        return try {
            gson.fromJson(serializedString, FeatureToggleModel::class.java)
        } catch (e: Exception) {
            logger.report("Error deserializing toggles", e)
            null
        }
    }

    companion object {
        /**
         * Same file name as LocalFeatureToggleRepository uses; the keys here differ from its key,
         * so entries in the shared file do not overwrite each other.
         */
        private const val PREFS_NAME = "toggles_prefs"
        private const val PREFS_KEY_COMBINED_TOGGLES_FOR_SESSION = "combined_toggles_for_session"
        private const val PREFS_KEY_COMBINED_TOGGLES_LATEST = "combined_toggles_latest"
    }
}
