package com.vallelix.ui.models

/** A timeline tile about the user's membership of group [groupEid]; [text] says what it is about. A tap goes to the host screen. */
data class GroupMembershipTileUiModel(val groupEid: String, val text: String)
