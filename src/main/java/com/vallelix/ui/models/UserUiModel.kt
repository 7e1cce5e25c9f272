package com.vallelix.ui.models

/** A user in a list (mention suggestions, user pickers). */
data class UserUiModel(val eid: String, val name: String, val avatarUrl: String? = null)
