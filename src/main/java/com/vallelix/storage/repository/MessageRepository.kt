/*
 * Forwards message reads and writes to MessageService and keeps two pieces of shared state. One is
 * a hot stream of each update posted or edited through this repository. The other is an in-memory
 * map of custom pages by eid that any caller can fill and watch. A failed post or edit throws
 * before anything is emitted.
 */
package com.vallelix.storage.repository

import com.vallelix.api.webservice.MessageService
import com.vallelix.module.data.model.api.request.UpdateRequest
import com.vallelix.module.data.model.api.response.RecipientResponse
import com.vallelix.module.data.model.api.response.UpdateResponse
import com.vallelix.module.data.model.domain.CustomPageModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import javax.inject.Singleton

/** Updates and comments on the server: read one to edit it, post or edit one. */
@Singleton
class MessageRepository @Inject constructor(private val messageService: MessageService) {

    /**
     * There is no replay, so a collector sees only messages sent after it subscribes. The 16
     * buffer slots let tryEmit succeed without suspending while collectors lag; once they are
     * full, tryEmit returns false and that message is dropped.
     */
    private val sent = MutableSharedFlow<UpdateResponse>(extraBufferCapacity = 16)

    /** Each message posted or edited through here (the comment lists show new comments from it). */
    val sentMessages: SharedFlow<UpdateResponse> get() = sent

    suspend fun getMessage(networkEid: String, messageEid: String): UpdateResponse =
        messageService.getMessage(networkEid, messageEid)

    /**
     * tryEmit never suspends, so posting completes even with no listener, and its result is
     * ignored.
     */
    suspend fun postMessage(networkEid: String, request: UpdateRequest): UpdateResponse =
        messageService.postMessage(networkEid, request).also { sent.tryEmit(it) }

    suspend fun editMessage(networkEid: String, messageEid: String, request: UpdateRequest): UpdateResponse =
        messageService.editMessage(networkEid, messageEid, request).also { sent.tryEmit(it) }

    /**
     * The map is replaced as a whole on each store, never changed in place, so the StateFlow sees
     * a new value.
     */
    private val pages = MutableStateFlow<Map<String, CustomPageModel>>(emptyMap())

    /** The custom page [pageEid] as last loaded. */
    fun getPageFlow(pageEid: String): Flow<CustomPageModel> = pages.mapNotNull { it[pageEid] }.distinctUntilChanged()

    /**
     * Storing a page whose eid is already present replaces the old page. getPageFlow emits it only
     * when it differs, by equals, from the last page it emitted.
     */
    fun storePage(page: CustomPageModel) = pages.update { it + (page.eid to page) }

    suspend fun getRecipients(networkEid: String, messageEid: String): List<RecipientResponse> =
        messageService.getRecipients(networkEid, messageEid)
}
