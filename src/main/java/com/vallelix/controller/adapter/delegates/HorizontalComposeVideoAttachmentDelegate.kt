package com.vallelix.controller.adapter.delegates

import com.vallelix.feature.compose.message.ComposeAttachmentUiModel
import nl.vallelix.spar.R

/**
 * Adapter delegate for rendering horizontal video attachments
 */
class HorizontalComposeVideoAttachmentDelegate(
    listener: (ComposeAttachmentUiModel) -> Unit = {}
) : AdapterDelegate<ComposeAttachmentUiModel, ComposeAttachmentDelegate.ViewHolder> by ComposeAttachmentDelegate(
    R.layout.compose_attachment_video_item_view,
    deleteClickListener = listener
)
