package com.vallelix.feature.event.detail

import com.vallelix.ui.models.EventTileUiModel
import com.vallelix.ui.navigation.NavigateTo
import com.vallelix.viewmodel.rx.OneShot

/** What the event screen shows: the event and one-time events. */
data class EventState(
    val isLoading: Boolean = false,
    val event: EventTileUiModel? = null,
    val attachmentNameToMimeTypeMap: Map<String, String> = emptyMap(),
    val toast: OneShot<String> = OneShot.empty(),
    val askForStoragePermission: OneShot<Unit> = OneShot.empty(),
    val navigateTo: OneShot<NavigateTo> = OneShot.empty(),
    val showSnackbar: OneShot<Int> = OneShot.empty(),
    val error: OneShot<Throwable> = OneShot.empty(),
)
