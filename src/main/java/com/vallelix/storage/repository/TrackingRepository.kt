/*
 * Keeps the latest tracking entry and mirrors it to RxJava and Flow subscribers. Saving wraps the
 * entry in an Optional and pushes it to both holders. Readers filter out None, so saving null
 * hides the previous entry from new subscribers.
 */
package com.vallelix.storage.repository

import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.extensions.filterSome
import com.vallelix.module.data.model.api.response.EndUserMetaDataResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow

class TrackingRepository(
    @IoScheduler private val ioScheduler: Scheduler
) {

    /**
     * Created without a default, so subscribers see nothing until the first save.
     */
    private val trackingSubject: BehaviorSubject<Optional<EndUserMetaDataResponse.TrackingInfo.TrackingEntry>> =
        BehaviorSubject.create()

    /**
     * A StateFlow drops values equal to the current one, which is why the flow path has no
     * distinctUntilChanged. It starts at None.
     */
    private val trackingFlow: MutableStateFlow<Optional<EndUserMetaDataResponse.TrackingInfo.TrackingEntry>> =
        MutableStateFlow(None)

    fun observeTrackingEntry(): Observable<EndUserMetaDataResponse.TrackingInfo.TrackingEntry> =
        trackingSubject
            .observeOn(ioScheduler)
            .filterSome()
            .distinctUntilChanged()

    fun getTrackingEntryFlow(): Flow<EndUserMetaDataResponse.TrackingInfo.TrackingEntry> =
        trackingFlow
            .asSharedFlow()
            .filterSome()

    fun saveTrackingEntry(trackingEntry: EndUserMetaDataResponse.TrackingInfo.TrackingEntry?) =
        trackingSubject.onNext(trackingEntry.toOptional()).also {
            // tryEmit on a MutableStateFlow always succeeds, because it only replaces the value.
            trackingFlow.tryEmit(trackingEntry.toOptional())
        }
}
