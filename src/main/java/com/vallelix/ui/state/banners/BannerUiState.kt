package com.vallelix.ui.state.banners

import com.vallelix.module.data.model.api.response.DndResponse
import com.vallelix.ui.models.PlatformAnnouncementUiModel
import com.vallelix.ui.state.UiState
import com.vallelix.viewmodel.rx.OneShot

/** The states of the banners above a timeline and of the screens that share their view models. */
sealed class BannerUiState : UiState {
    /** Do not disturb: [dnd] is null while a change is being saved ([isLoading]). */
    data class DndUiState(val dnd: DndResponse?, val isLoading: Boolean) : BannerUiState()

    /** The announcement to show (none: hidden). */
    data class PlatformAnnouncementUiState(
        val platformAnnouncementUiModel: PlatformAnnouncementUiModel?,
        val error: OneShot<Throwable> = OneShot.empty(),
    ) : BannerUiState()

    /** Whether the user has journeys to complete (the journeys banner). */
    data class JourneyUiState(val hasJourneys: Boolean, val error: OneShot<Throwable> = OneShot.empty()) : BannerUiState()
}
