/*
 * Binds a list of compose attachments to a RecyclerView through a DelegatableAdapter. The
 * adapter's delegate and the list orientation are fixed once, in init, from the attachment type.
 * Each later render call diffs the new list against the adapter's current items.
 */
package com.vallelix.controller.adapter.delegates.renderers

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.HorizontalComposeAttachmentDelegate
import com.vallelix.controller.adapter.delegates.VerticalComposeAttachmentDelegate
import com.vallelix.feature.compose.message.ComposeAttachmentUiModel
import com.vallelix.ui.CommonDiffUtilCallback

/**
 * The constructor parameters are not stored; they are used only during init.
 */
class ComposeAttachmentsRenderer(
    recyclerView: RecyclerView,
    type: ComposeAttachmentUiModel.AttachmentType,
    itemClickListener: (ComposeAttachmentUiModel) -> Unit = {},
    deleteClickListener: (ComposeAttachmentUiModel) -> Unit
) : Renderer<List<ComposeAttachmentUiModel>> {
    private val adapter = DelegatableAdapter()

    init {
        // IMAGE gets a horizontal list with both click and delete handlers. FILE gets a vertical
        // list with only delete, so itemClickListener goes unused there. Any other type registers
        // no delegate and sets no layout manager.
        when (type) {
            ComposeAttachmentUiModel.AttachmentType.IMAGE -> {
                adapter.addDelegate(HorizontalComposeAttachmentDelegate(itemClickListener, deleteClickListener))
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
            }
            ComposeAttachmentUiModel.AttachmentType.FILE -> {
                adapter.addDelegate(VerticalComposeAttachmentDelegate(deleteClickListener))
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
            }
            else -> {}
        }

        // The adapter is attached for every type, including the ones that registered no delegate.
        recyclerView.adapter = adapter
    }

    override fun render(item: List<ComposeAttachmentUiModel>) {
        // The diff compares adapter.items with the new list before they are replaced, so only the
        // rows that changed are updated.
        adapter.setItemsWithDiffs(item, CommonDiffUtilCallback(adapter.items, item))
    }
}
