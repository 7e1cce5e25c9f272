package com.vallelix.ui.models

/** A news item readers may have to acknowledge; [isAcknowledgedByUser] once the current user has. */
interface Acknowledgeable {
    /**
     * toAcknowledgeableUiModel copies both values from NewsModel fields of the same names.
     */
    val isAcknowledgeable: Boolean
    val isAcknowledgedByUser: Boolean
}
