package com.vallelix.storage.repository

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * Tells readers of the local database when a part of it changed, so they read it again. Each stream emits once
 * on subscription (so a reader reads the current state at once) and again after every [trigger] of its index.
 * A trigger of any index also reaches [DBUpdateTriggerIndex.Global]; a trigger of Global reaches every index.
 */
@Singleton
class DBUpdateTrigger @Inject constructor() {

    /**
     * One counter for all indexes, so every trigger's number is new and rising.
     */
    private val counter = AtomicLong()
    /**
     * BehaviorSubject starts at 0, so each subscriber gets one emission at once.
     */
    private val subjects = DBUpdateTriggerIndex.entries.associateWith { BehaviorSubject.createDefault(0L) }
    /**
     * A StateFlow skips equal values and conflates. A slow collector may see several triggers as
     * one, while the subject above delivers each.
     */
    private val flows = DBUpdateTriggerIndex.entries.associateWith { MutableStateFlow(0L) }

    fun observe(index: DBUpdateTriggerIndex): Observable<Unit> = subjects.getValue(index).map { }

    fun getUpdateTriggerFlow(index: DBUpdateTriggerIndex): Flow<Unit> = flows.getValue(index).map { }

    /** Called after a write to the part [index] of the database. */
    fun trigger(index: DBUpdateTriggerIndex) {
        // For example, trigger(Users) reaches Users and Global, while trigger(Global) reaches all
        // six.
        val reached = if (index == DBUpdateTriggerIndex.Global) {
            DBUpdateTriggerIndex.entries
        } else {
            listOf(index, DBUpdateTriggerIndex.Global)
        }
        // A new number for every trigger: the StateFlows only emit on a changed value.
        val version = counter.incrementAndGet()
        reached.forEach {
            flows.getValue(it).value = version
            subjects.getValue(it).onNext(version)
        }
    }
}
