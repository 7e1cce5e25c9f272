/*
 * Keeps locally overridden feature toggles in shared preferences and serves them through a
 * BehaviorSubject that replays the latest model. The stored model is loaded once, on the IO
 * scheduler, when the instance is created, and get and observe wait for that first value. save
 * writes preferences, pushes the model to the subject and clears the API version that
 * getApiVersion caches from the toggles.
 */
package com.vallelix.storage.repository.featuretoggle

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.vallelix.Environment
import com.vallelix.dagger.IoScheduler
import com.vallelix.util.apiVersionsComparator
import com.vallelix.util.extractApiVersions
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * A Repository that relies on the Local Shared Preferences for toggle storage
 */
class LocalFeatureToggleRepository(
    private val context: Context,
    private val gson: Gson,
    private val environment: Environment,
    @IoScheduler private val scheduler: Scheduler
) {

    /**
     * Empty until the load in init finishes; after that, each save replaces its value.
     */
    private val cache: BehaviorSubject<LocalFeatureToggleModel> = BehaviorSubject.create()

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    init {
        Completable
            .fromCallable {
                val localFeatureToggleModel = if (environment.isDevelopmentBuild) {
                    val serializedValue = prefs.getString(PREFS_KEY, null)
                    // If fromJson throws, onNext is never reached and the cache stays empty.
                    serializedValue
                        ?.let { gson.fromJson(serializedValue, LocalFeatureToggleModel::class.java) }
                        ?: LocalFeatureToggleModel()
                } else {
                    // release builds ignore stored local toggles
                    LocalFeatureToggleModel()
                }
                cache.onNext(localFeatureToggleModel)
            }
            .subscribeOn(scheduler)
            .subscribe()
    }

    /**
     * distinctUntilChanged compares models by equality, so saving a model equal to the current one
     * emits nothing.
     */
    fun observe(): Observable<LocalFeatureToggleModel> = cache.observeOn(scheduler).distinctUntilChanged()

    fun get(): Single<LocalFeatureToggleModel> = cache.observeOn(scheduler).firstOrError()

    /**
     * Blocks the caller until the cache holds a model.
     */
    fun apply(action: LocalFeatureToggleModel.() -> LocalFeatureToggleModel) {
        get().blockingGet().apply {
            action(this)
            save(this)
        }
    }

    @Volatile
    private var cachedApiVersion: String? = null

    @Synchronized
    fun save(modelLocal: LocalFeatureToggleModel) {
        // Cleared first so the next getApiVersion call recomputes from the saved toggles; both
        // methods lock this instance, so a computation never interleaves with a save.
        cachedApiVersion = null
        val serializedValue = gson.toJson(modelLocal)
        prefs.edit { putString(PREFS_KEY, serializedValue) }
        cache.onNext(modelLocal)
    }

    fun getApiVersion(): Single<String> = get().map { localToggles ->
        synchronized(this@LocalFeatureToggleRepository) {
            cachedApiVersion ?: run {
                // In development builds the highest version found in the toggles wins, ordered by
                // apiVersionsComparator; when none is found, and in every release build, the fixed
                // default is used.
                val apiVersion = if (environment.isDevelopmentBuild) {
                    calculateApiVersion(localToggles) ?: "2024.2.3"
                } else {
                    "2024.2.3"
                }
                cachedApiVersion = apiVersion
                return@map apiVersion
            }
        }
    }

    /**
     * Null when extractApiVersions yields nothing, since maxWithOrNull then has no element to
     * pick.
     */
    private fun calculateApiVersion(localFeatureToggleModel: LocalFeatureToggleModel): String? =
        localFeatureToggleModel.extractApiVersions().maxWithOrNull(apiVersionsComparator())

    companion object {
        private const val PREFS_NAME = "toggles_prefs"
        private const val PREFS_KEY = "toggles"
    }
}
