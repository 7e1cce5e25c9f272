package com.vallelix.storage.repository.featuretoggle

import com.vallelix.storage.repository.asFlow
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/**
 * The coroutine face of [LocalFeatureToggleRepository]: the same store (prefs "toggles_prefs"), the same
 * cache, so the two always agree.
 */
class LocalFeatureToggleRepositoryCo @Inject constructor(
    private val localFeatureToggleRepository: LocalFeatureToggleRepository
) {
    /** The local toggles now and after each save (equal saves are skipped). */
    fun getToggleFlow(): Flow<LocalFeatureToggleModel> = localFeatureToggleRepository.observe().asFlow()

    /** The local toggles; waits for the first load from the store. */
    fun blockingGet(): LocalFeatureToggleModel = localFeatureToggleRepository.get().blockingGet()

    /**
     * Saves through the shared repository, so getToggleFlow and the Rx observers see the same
     * change.
     */
    fun save(model: LocalFeatureToggleModel) = localFeatureToggleRepository.save(model)
}
