package com.vallelix.ui.models

import com.vallelix.module.data.model.domain.HasBodyModel
import com.vallelix.module.data.model.domain.HasTitleModel
import com.vallelix.module.data.model.domain.MessageModel

/** A custom page as shown, with its translation while it is translated. */
data class CustomPageUiModel(
    override val translation: Translation?,
    override val eid: String,
    override val type: MessageModel.Type,
    val permissions: String,
    override val body: String,
    val attachments: List<Any>,
    override val title: String
) : Translatable, HasBodyModel, HasTitleModel
