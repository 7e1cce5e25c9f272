package com.vallelix.ui.models

import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.OptionType

/** A message shown on screen (tile, detail, comment), known by its eid and kind. */
interface Message {
    val eid: String
    val type: MessageModel.Type
}

/** A message with an options button (the options sheet). */
interface HasOptions : Message {
    val hasOptions: Boolean
}

/** A message whose allowed options are known up front (e.g. whether "see translation" is offered). */
interface HasEmbeddedOptions : Message {
    val options: Collection<OptionType>
}

/** A message that can be shown translated: [translation] is set while it is. */
interface Translatable : Message {
    val translation: Translation?
}

/**
 * A translation may lack a body or a title; isHtml marks the body as HTML.
 */
data class Translation(val body: String?, val title: String?, val isHtml: Boolean)

/**
 * This repeats type without extending Message, so a class that implements both satisfies them with
 * one type property.
 */
interface HasAttachments {
    val type: MessageModel.Type
    val attachments: List<AttachmentUiModel>
}

interface HasAuthor {
    val authorEid: String?
}

interface HasAvatar {
    val authorAvatar: String?
}

interface HasPostingFailed {
    val isPostingFailed: Boolean
}
