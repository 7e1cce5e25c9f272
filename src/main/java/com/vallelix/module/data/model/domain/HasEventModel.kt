package com.vallelix.module.data.model.domain

/** A message that is an event, answered by its invitees. */
interface HasEventModel {
    /** An invitee's answer. */
    enum class EventResponse { ATTEND, MAYBE, DECLINE, UNSPECIFIED }
}
