/*
 * Passes each call about one message straight to MessageService and keeps no state of its own.
 * Every method is a suspend call whose result, or thrown error, is the service's own. Calls need
 * no particular order, and each one names its network and message by eid.
 */
package com.vallelix.storage.repository

import com.vallelix.api.webservice.MessageService
import com.vallelix.module.data.model.api.request.MessageSettingsRequest
import com.vallelix.module.data.model.api.request.ReportRequest
import com.vallelix.module.data.model.api.response.EditHistoryResponse
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.PageResponse
import com.vallelix.module.data.model.api.response.ReactorResponse
import com.vallelix.module.data.model.api.response.TranslationResponse
import com.vallelix.module.data.model.domain.ReactableModel
import javax.inject.Inject
import javax.inject.Singleton

/** A message as its detail screens read and change it: comments, reactions, translation, settings, history. */
@Singleton
class MessageDetailRepository @Inject constructor(private val messageService: MessageService) {

    suspend fun getMessage(networkEid: String, messageEid: String): MessageResponse =
        messageService.getMessageDetail(networkEid, messageEid)

    /**
     * Returns one page of comments as the service pages it, by offset and limit. A null
     * parentCommentEid is forwarded as null.
     */
    suspend fun getComments(networkEid: String, messageEid: String, parentCommentEid: String?, offset: Int, limit: Int): PageResponse<MessageResponse> =
        messageService.getComments(networkEid, messageEid, parentCommentEid, offset, limit)

    /**
     * Nothing local is updated here, so screens still showing the message have to reload or drop
     * it themselves.
     */
    suspend fun delete(networkEid: String, messageEid: String) = messageService.deleteMessage(networkEid, messageEid)

    /** Reacts with [type], or takes the reaction back when [type] is null. */
    suspend fun react(networkEid: String, messageEid: String, type: ReactableModel.ReactionType?) =
        messageService.react(networkEid, messageEid, mapOf("type" to type?.name))

    /**
     * The type goes to the service by its enum constant name, or as null when no type is given.
     * What a null filter selects is up to the service.
     */
    suspend fun getReactions(networkEid: String, messageEid: String, type: ReactableModel.ReactionType?): List<ReactorResponse> =
        messageService.getReactions(networkEid, messageEid, type?.name)

    suspend fun translate(networkEid: String, messageEid: String): TranslationResponse = messageService.getTranslation(networkEid, messageEid)

    suspend fun getEditHistory(networkEid: String, messageEid: String): List<EditHistoryResponse> =
        messageService.getEditHistory(networkEid, messageEid)

    /**
     * The answer is the message as the service returns it after the change, so callers can show it
     * without reading it again.
     */
    suspend fun changeSettings(networkEid: String, messageEid: String, settings: MessageSettingsRequest): MessageResponse =
        messageService.changeSettings(networkEid, messageEid, settings)

    /**
     * Only the network eid goes beside the request, so the report request alone says what is being
     * reported.
     */
    suspend fun report(networkEid: String, report: ReportRequest) = messageService.report(networkEid, report)
}
