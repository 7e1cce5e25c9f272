package com.vallelix.ui.models

/** What a group's about tab shows; [created] is already formatted for display. */
data class GroupAboutUiModel(
    val description: String,
    val numMembers: Int,
    val groupType: String,
    val created: String,
)
