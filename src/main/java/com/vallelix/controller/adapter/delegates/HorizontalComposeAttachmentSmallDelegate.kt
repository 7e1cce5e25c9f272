package com.vallelix.controller.adapter.delegates

import com.vallelix.feature.compose.message.ComposeAttachmentUiModel
import nl.vallelix.spar.R

/**
 * Adapter delegate for rendering small horizontal compose attachments
 */
class HorizontalComposeAttachmentSmallDelegate(
    itemClickListener: (ComposeAttachmentUiModel) -> Unit = {},
    deleteClickListener: (ComposeAttachmentUiModel) -> Unit = {}
) : AdapterDelegate<ComposeAttachmentUiModel, ComposeAttachmentDelegate.ViewHolder> by ComposeAttachmentDelegate(
    R.layout.compose_attachment_comment_item_view,
    itemClickListener,
    deleteClickListener
)
