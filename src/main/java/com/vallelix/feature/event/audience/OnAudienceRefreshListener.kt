package com.vallelix.feature.event.audience

import com.vallelix.module.data.model.api.response.MessageResponse.RsvpStatus

/** Told how many invitees with one answer a list of an event's audience holds. */
interface OnAudienceRefreshListener {
    fun onRefresh(rsvpFilter: RsvpStatus, attendingCount: Int)
}
