package com.vallelix.controller.adapter.delegates

import com.vallelix.feature.compose.message.ComposeAttachmentUiModel
import nl.vallelix.spar.R

/** An image or GIF tile in the composer's row of images. */
class HorizontalComposeAttachmentDelegate(
    itemClickListener: (ComposeAttachmentUiModel) -> Unit = {},
    deleteClickListener: (ComposeAttachmentUiModel) -> Unit = {}
) : AdapterDelegate<ComposeAttachmentUiModel, ComposeAttachmentDelegate.ViewHolder> by ComposeAttachmentDelegate(
    R.layout.compose_attachment_item_view,
    itemClickListener,
    deleteClickListener
)
