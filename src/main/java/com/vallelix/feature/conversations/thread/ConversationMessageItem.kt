/*
 * Renders one conversation message as a lazy-list item: invoking it with an index reads that model
 * from items and draws it with the shared one-on-one flag and click callbacks.
 */
package com.vallelix.feature.conversations.thread

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ConversationMessageItem(
    private val items: List<ConversationMessageUiModel>,
    private val isOneOnOne: Boolean,
    private val onAttachmentClick: (DownloadType) -> Unit,
    private val onUriClick: (DownloadType) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if index is outside items, so callers must pass an index below items.size.
        val model = items[index]

        ConversationMessage(
            message = model,
            isOneOnOne = isOneOnOne,
            onAttachmentClick = onAttachmentClick,
            onUriClick = onUriClick
        )
    }
}
