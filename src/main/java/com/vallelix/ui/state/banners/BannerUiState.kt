package com.vallelix.ui.state.banners

import com.vallelix.module.data.model.api.response.DndResponse
import com.vallelix.ui.state.UiState

/** The states of the banners above a timeline and of the screens that share their view models. */
sealed class BannerUiState : UiState {
    /** Do not disturb: [dnd] is null while a change is being saved ([isLoading]). */
    data class DndUiState(val dnd: DndResponse?, val isLoading: Boolean) : BannerUiState()
}
