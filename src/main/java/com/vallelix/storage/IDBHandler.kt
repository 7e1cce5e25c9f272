package com.vallelix.storage

import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.api.response.GroupTypeResponse
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.domain.HasStatusModel
import com.vallelix.module.data.model.domain.NewsModel

/**
 * The app's local database. Reads are blocking; writes tell DBUpdateTrigger, so readers that watch the part
 * written read again.
 */
interface IDBHandler {

    /** The stored network [networkEid], or null when it is not stored. */
    fun getNetwork(networkEid: String): NetworkResponse?

    /** The stored group [eid], or null when it is not stored. */
    fun getGroup(eid: String): GroupResponse?

    /** The kinds of groups of the stored network [networkEid]; empty when it is not stored. */
    fun getGroupTypes(networkEid: String): List<GroupTypeResponse>

    /** Replaces the stored networks with [networks], the signed-in user's whole list. */
    fun saveNetworks(networks: List<NetworkResponse>)

    /** Stores [network], replacing a stored one with the same eid. */
    fun saveNetwork(network: NetworkResponse)

    /** Forgets the stored task sort and filter choices of every network. */
    fun deleteTaskSortAndFilterOptions()

    /** The stored sort and filter choices of the task lists of [networkEid] (as JSON), or null. */
    fun getTaskSortAndFilterOptions(networkEid: String): String?

    fun saveTaskSortAndFilterOptions(networkEid: String, json: String)

    /** The stored user [eid], or null when it is not stored. */
    fun getUser(eid: String): UserResponse?

    /** Stores [users], replacing stored ones with the same eids. */
    fun saveUsers(users: List<UserResponse>)

    /** The stored news with one of [statuses], in the order the server listed them. */
    fun getNews(statuses: List<HasStatusModel.Status>): List<NewsModel>

    /** Stores a page of the news with one of [statuses] listed from [offset]; the first page replaces the stored ones. */
    fun saveNews(statuses: List<HasStatusModel.Status>, news: List<MessageResponse>, offset: Int)
}
