package com.vallelix.controller.adapter.delegates

import android.widget.TextView
import com.vallelix.feature.compose.message.ComposeAttachmentUiModel
import nl.vallelix.spar.R

/** A file row in the composer's list of files: its name next to the thumbnail. */
class VerticalComposeAttachmentDelegate(
    deleteClickListener: (ComposeAttachmentUiModel) -> Unit = {}
) : AdapterDelegate<ComposeAttachmentUiModel, ComposeAttachmentDelegate.ViewHolder> by ComposeAttachmentDelegate(
    R.layout.compose_attachment_file_item_view,
    deleteClickListener = deleteClickListener,
    customBinding = { view, item -> view.findViewById<TextView>(R.id.itemNameTextView).text = item.name }
)
