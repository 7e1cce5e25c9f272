package com.vallelix.ui.pinning

/** The pinned messages shown side by side above a timeline's tiles. */
data class PinnedItemsUiModel(val pinnedMessages: List<PinnedUpdateUiModel>)
