package com.vallelix.storage.repository.tags

import com.vallelix.api.webservice.TaskService
import com.vallelix.module.data.model.domain.TagModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onStart
import javax.inject.Inject
import javax.inject.Singleton

/** The network's tags, asked once per network and kept in memory. */
@Singleton
class TagsRepository @Inject constructor(private val taskService: TaskService) {
    /**
     * One state flow per network, null until its tags are first read. Access goes through
     * synchronized because this map is not thread-safe.
     */
    private val tags = mutableMapOf<String, MutableStateFlow<List<TagModel>?>>()

    private fun state(networkEid: String) = synchronized(tags) { tags.getOrPut(networkEid) { MutableStateFlow(null) } }

    /** The tags, read from the server when not yet known (an unreachable server gives no tags). */
    suspend fun get(networkEid: String): List<TagModel> =
        state(networkEid).value ?: runCatching { taskService.getTags(networkEid) }.getOrDefault(emptyList())
            .also { state(networkEid).value = it }

    /**
     * onStart loads the tags on the first collection, and filterNotNull hides the null until they
     * arrive. A failed read stores an empty list, which is then kept without asking again.
     */
    fun getFlow(networkEid: String): Flow<List<TagModel>> =
        state(networkEid).onStart { get(networkEid) }.filterNotNull()
}
