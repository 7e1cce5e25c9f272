package com.vallelix.module.data.model.domain

import java.time.ZonedDateTime

/** The news item being written or edited. [htmlBody] is set when the item was written with formatting. */
data class ComposeNewsModel(
    val title: String? = null,
    val body: String? = null,
    val htmlBody: String? = null,
    val loseFormattingAcknowledged: Boolean = false,
    val publishAt: ZonedDateTime? = null,
    val recipients: List<RecipientGroupModel> = emptyList(),
    val restrictionState: RestrictableModel.State = RestrictableModel.State.OPEN,
    val isAcknowledgeable: Boolean = false,
    val headerImage: String? = null,
    val headerBackgroundEid: String? = null,
)
