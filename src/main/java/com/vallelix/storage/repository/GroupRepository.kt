/*
 * Keeps groups in memory, both by eid and as ordered eid lists per collection key (type plus
 * optional parent eid), and serves them as RxJava Observables and as coroutine Flows. Single-group
 * reads query the database again on each Groups update trigger, and fall back to the in-memory map
 * when the database returns nothing. Writers store models in groupsByEid first, then push one new
 * map to both the shared flow and the BehaviorSubject, so both APIs see the same state. Collection
 * readers resolve eids to models only when a map arrives.
 */
package com.vallelix.storage.repository

import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoDispatcher
import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.domain.GroupModel
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.module.data.model.domain.toModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

class GroupRepository @Inject constructor(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    @IoScheduler private val scheduler: Scheduler,
    @IoDispatcher private val dispatcher: CoroutineDispatcher
) {

    /**
     * Each map emitted here is treated as read-only, and writers copy it before changing it. The
     * default empty map keeps `value!!` in the writers from failing.
     */
    private val groupsCollections: BehaviorSubject<ConcurrentHashMap<Pair<GroupsCollectionType, String?>, List<String>>> =
        BehaviorSubject.createDefault(ConcurrentHashMap())

    /**
     * With replay = 1, a new collector gets the latest map. The extra buffer lets tryEmit return
     * without suspending while collectors lag, as long as there is room.
     */
    private val groupsCollectionsCo =
        MutableSharedFlow<ConcurrentHashMap<Pair<GroupsCollectionType, String?>, List<String>>>(
            replay = 1, extraBufferCapacity = 64
        ).apply { tryEmit(ConcurrentHashMap()) }

    /**
     * Holds the models shared by all collections; code in this class only adds or replaces
     * entries.
     */
    private val groupsByEid: ConcurrentHashMap<String, GroupModel> = ConcurrentHashMap()

    fun observeGroup(eid: String): Observable<Optional<GroupModel>> =
        dbUpdateTrigger.observe(DBUpdateTriggerIndex.Groups)
            .observeOn(scheduler)
            .switchMap {
                // switchMap drops a read still pending when a newer trigger arrives, and
                // fromCallable runs the database query on the subscriber's scheduler.
                Observable.fromCallable {
                    dbHandler.getGroup(eid)?.toModel().toOptional()
                }
            }
            .map { groupOptional ->
                when (groupOptional) {
                    is Some -> groupOptional
                    // A group the database lacks but the cache holds still emits; with neither,
                    // None is emitted.
                    None -> groupsByEid[eid].toOptional()
                }
            }
            .distinctUntilChanged()

    fun getGroupFlow(eid: String): Flow<Optional<GroupModel>> =
        dbUpdateTrigger.getUpdateTriggerFlow(DBUpdateTriggerIndex.Groups)
            .transformLatest {
                // transformLatest cancels the read for an older trigger once a newer one arrives.
                emit(dbHandler.getGroup(eid)?.toModel().toOptional())
            }
            .map { groupOptional ->
                when (groupOptional) {
                    is Some -> groupOptional
                    is None -> groupsByEid[eid].toOptional()
                }
            }
            .distinctUntilChanged()
            .flowOn(dispatcher)

    /**
     * updateGroup sends out the same map again, so the list is rebuilt from groupsByEid and picks
     * up changed models.
     */
    fun observeGroups(type: GroupsCollectionType, parentEid: String? = null): Observable<List<GroupModel>> =
        groupsCollections
            .observeOn(scheduler)
            .map { groupsMap -> getGroups(groupsMap, type, parentEid) }
            .distinctUntilChanged()

    fun getGroupsFlow(type: GroupsCollectionType, parentEid: String? = null): Flow<List<GroupModel>> =
        groupsCollectionsCo
            .asSharedFlow()
            .map { groupsMap -> getGroups(groupsMap, type, parentEid) }
            .distinctUntilChanged()
            .flowOn(dispatcher)

    fun saveGroups(type: GroupsCollectionType, parentEid: String?, groups: List<GroupModel>) {
        // Replace the collection for this key with the given groups
        val allGroups = groupsCollections.value!!
        // The copy leaves maps already emitted untouched, and this key's previous list is replaced
        // entirely.
        val newGroups = ConcurrentHashMap(allGroups).apply {
            this[(type to parentEid)] = groups.map { it.eid }
        }

        groups.forEach {
            groupsByEid[it.eid] = it
        }

        // Unlike addGroups, this runs without the instance lock.
        groupsCollectionsCo.tryEmit(newGroups)
        groupsCollections.onNext(newGroups)
    }

    /**
     * The lock stops two concurrent calls from reading the same snapshot and losing one append.
     */
    fun addGroups(type: GroupsCollectionType, parentEid: String?, groups: List<GroupModel>) = synchronized(this) {
        val allGroups = groupsCollections.value!!
        val linkedGroups = ConcurrentHashMap(allGroups)

        val currentGroups = getGroups(linkedGroups, type, parentEid)
        // Duplicates are kept: existing [a, b] plus [b, c] stores [a, b, b, c].
        val newGroups = currentGroups.plus(groups)

        // Eids with no cached model were dropped by getGroups, so they vanish from the stored list
        // here.
        linkedGroups[type to parentEid] = newGroups.map { it.eid }

        groups.forEach {
            groupsByEid[it.eid] = it
        }

        groupsCollectionsCo.tryEmit(linkedGroups)
        groupsCollections.onNext(linkedGroups)
    }

    fun updateGroup(group: GroupModel) {
        // A group that is in no collection is seen only through the observeGroup fallback.
        groupsByEid[group.eid] = group
        // Re-emit the current collections so observers pick up the updated group
        val groups = groupsCollections.value!!
        groupsCollectionsCo.tryEmit(groups)
        groupsCollections.onNext(groups)
    }

    /**
     * A missing key gives an empty list, and eids without a cached model are skipped.
     */
    private fun getGroups(
        groupsMap: ConcurrentHashMap<Pair<GroupsCollectionType, String?>, List<String>>,
        type: GroupsCollectionType,
        parentEid: String? = null
    ): List<GroupModel> = groupsMap[type to parentEid]
        ?.mapNotNull { eid -> groupsByEid[eid] }
        ?: emptyList()
}
