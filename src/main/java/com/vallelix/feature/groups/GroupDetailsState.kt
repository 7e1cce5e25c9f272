package com.vallelix.feature.groups

import com.vallelix.ui.models.GroupAboutUiModel
import com.vallelix.ui.state.UiState
import com.vallelix.viewmodel.rx.OneShot

/** A group's screen: its name, about tab and files' top folder once loaded, and a failed load. */
data class GroupDetailsState(
    val name: String = "",
    val groupAboutUiModel: GroupAboutUiModel? = null,
    val rootFolderEid: String? = null,
    val error: OneShot<Throwable> = OneShot.empty(),
) : UiState
