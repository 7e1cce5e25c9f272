/*
 * Replaces only the body of the stored draft for one message id and type; the repository applies
 * the copy.
 */
package com.vallelix.usecase

import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.storage.repository.ComposeRepository
import javax.inject.Inject

/** Keeps the typed body in the draft. */
class UpdateComposeMessageBodyUseCase @Inject constructor(private val composeRepository: ComposeRepository) {
    fun execute(messageEid: String, type: MessageModel.Type, body: CharSequence) =
        composeRepository.updateMessage(messageEid, type) { it.copy(body = body) }
}
