package com.vallelix.feature.integrations.role

import com.vallelix.viewmodel.rx.OneShot

/** The role picker: the roles once loaded (null before), loading, and a load error. */
data class RolesUiState(
    val roles: List<RolesUiModel>?,
    val isLoading: Boolean,
    val error: OneShot<Throwable>
)

/** One role row: the role's key and name (returned to the caller), its display name and how many hold it. */
data class RolesUiModel(
    val key: String,
    val name: String,
    val displayName: String,
    val displayNumUsers: String
)
