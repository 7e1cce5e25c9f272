package com.vallelix.viewmodel.update

import com.vallelix.ui.models.AppUpdateTileUiModel
import com.vallelix.ui.models.UpdateTileUiModel
import com.vallelix.ui.navigation.NavigateTo
import com.vallelix.viewmodel.rx.OneShot

/** What the update detail screen shows: the update (or app update) and one-time events. */
data class UpdateState(
    val isLoading: Boolean = false,
    val update: UpdateTileUiModel? = null,
    val appUpdate: AppUpdateTileUiModel? = null,
    val navigateTo: OneShot<NavigateTo> = OneShot.empty(),
    val showSnackbar: OneShot<Int> = OneShot.empty(),
    val error: OneShot<Throwable> = OneShot.empty(),
)
