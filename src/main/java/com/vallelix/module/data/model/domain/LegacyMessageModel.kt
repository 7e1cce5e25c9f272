package com.vallelix.module.data.model.domain

import com.vallelix.module.data.model.api.response.MessageResponse

/** The [MessageModel] part of a raw [MessageResponse], which the legacy models delegate to. */
class LegacyMessageModel(@Suppress("unused") private val message: MessageResponse) : MessageModel

/** A reaction type as the API names it ("LIKE", "love"...); an unknown name counts as a like. */
fun String.toDomain(): ReactableModel.ReactionType =
    ReactableModel.ReactionType.entries.firstOrNull { it.name.equals(this, ignoreCase = true) }
        ?: ReactableModel.ReactionType.LIKE
