package com.vallelix.storage.repository.featuretoggle

import com.vallelix.module.data.model.api.response.FeaturesResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The Rx twin of FeatureToggleRepositoryCo: the active network's toggles (saved by NetworkRepositoryRx each
 * time it reads the active network) combined with the local ones. Nothing is emitted before the first
 * network toggles are saved.
 */
@Singleton
class FeatureToggleRepository @Inject constructor(
    private val localFeatureToggleRepository: LocalFeatureToggleRepository
) {
    /**
     * Starts empty, so observeCombinedToggles emits nothing until saveNetworkToggles has run once.
     * A new subscriber gets only the latest saved toggles.
     */
    private val networkToggles: BehaviorSubject<FeaturesResponse> = BehaviorSubject.create()

    fun saveNetworkToggles(featuresResponse: FeaturesResponse) {
        // Toggles equal to the last saved ones still reach the subject, but observeNetworkToggles
        // drops them.
        networkToggles.onNext(featuresResponse)
    }

    /** The latest network toggles, then each change. */
    fun observeNetworkToggles(): Observable<FeaturesResponse> = networkToggles.distinctUntilChanged()

    /** The toggles in force, again whenever the network or the local toggles change. */
    fun observeCombinedToggles(): Observable<FeatureToggleModel> = Observable.combineLatest(
        observeNetworkToggles(),
        localFeatureToggleRepository.observe()
    ) { network, local -> FeatureToggleModel.getCombinedToggles(network, local) }
        .distinctUntilChanged()
}
