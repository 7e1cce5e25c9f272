package com.vallelix.storage.repository.featured

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

/** The featured posts of each network and group, kept in memory; [observe] follows those of one group. */
@Singleton
class FeaturedRepository @Inject constructor() {

    data class FeaturedKey(val networkEid: String, val groupEid: String)

    /**
     * The map is replaced, never mutated, because the state flow emits only when its value
     * changes.
     */
    private val posts = MutableStateFlow(ConcurrentHashMap<FeaturedKey, List<FeaturedPostModelDAO>>())

    fun observe(networkEid: String, groupEid: String): Flow<List<*>> =
        flow { posts.collect(FeaturedFlowCollector(this, networkEid, groupEid)) }

    fun save(networkEid: String, groupEid: String, featured: List<FeaturedPostModelDAO>) {
        // Copy, then put: saving an equal list for the same key gives an equal map, so collectors
        // get nothing new.
        posts.value = ConcurrentHashMap(posts.value).apply { put(FeaturedKey(networkEid, groupEid), featured) }
    }
}

/** A featured post as stored: the message it features and where it is shown first. */
data class FeaturedPostModelDAO(val messageEid: String, val position: Int)
