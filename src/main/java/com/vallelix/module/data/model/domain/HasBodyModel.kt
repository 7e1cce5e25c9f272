package com.vallelix.module.data.model.domain

/** A message with a body text (HTML or plain). */
interface HasBodyModel {
    /**
     * Null when there is no body; it may hold HTML or plain text.
     */
    val body: String?
}
