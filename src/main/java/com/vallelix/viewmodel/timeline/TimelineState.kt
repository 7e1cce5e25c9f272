package com.vallelix.viewmodel.timeline

import com.vallelix.ui.models.Message
import com.vallelix.ui.models.PollTileUiModel
import com.vallelix.ui.navigation.NavigateTo
import com.vallelix.ui.pinning.PinnedItemsUiModel
import com.vallelix.ui.view.FabState
import com.vallelix.viewmodel.rx.OneShot

/** A timeline screen's state: its tiles (and pinned items), what it may post, and its one-time events. */
data class TimelineState(
    val isLoading: Boolean = false,
    val items: List<Message> = emptyList(),
    val pinnedItemsUiModel: PinnedItemsUiModel? = null,
    val hasMore: Boolean = false,
    val fabState: OneShot<FabState> = OneShot.empty(),
    val isSearchEnabled: Boolean = true,
    val timelineRestriction: TimelineRestriction = TimelineRestriction.Unrestricted,
    val isError: Boolean = false,
    val navigateTo: OneShot<NavigateTo> = OneShot.empty(),
    val pinMessage: OneShot<String> = OneShot.empty(),
    val error: OneShot<Throwable> = OneShot.empty(),
    val animateVotedPoll: OneShot<PollTileUiModel> = OneShot.empty(),
    val showSnackbar: OneShot<String> = OneShot.empty(),
    val showDuplicationInProgress: OneShot<Unit> = OneShot.empty(),
)
