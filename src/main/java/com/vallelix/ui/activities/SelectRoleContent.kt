package com.vallelix.ui.activities

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import com.vallelix.feature.integrations.role.Roles
import com.vallelix.feature.integrations.role.RolesUiModel
import com.vallelix.feature.integrations.role.RolesViewModel

/**
 * The role picker's content: the roles of [activity]'s view model; a load error is shown once, and
 * choosing a role returns it to the caller.
 */
@Composable
internal fun ContentContainerContent(activity: SelectRoleActivity) {
    // remember keeps one lookup per composition. The provider returns the activity-scoped view
    // model, so it survives recomposition and configuration changes.
    val viewModel = remember { ViewModelProvider(activity, activity.viewModelsFactory)[RolesViewModel::class.java] }
    val state by viewModel.uiState.collectAsState()
    // Keyed on state, so handleEvents runs again only when the state value changes, not on every
    // recomposition.
    LaunchedEffect(state) { activity.handleEvents(state) }
    Roles(state, onNavigateUp = activity::onBackPressed, onRoleSelected = { selectRole(activity, it) })
}

/** Returns [role] as the picker's result and closes it. */
internal fun selectRole(activity: SelectRoleActivity, role: RolesUiModel) {
    activity.setResult(role)
    activity.finish()
}
