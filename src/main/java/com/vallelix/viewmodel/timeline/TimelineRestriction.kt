package com.vallelix.viewmodel.timeline

/** Whether the user may see a timeline: a user's timeline is closed to external users and gone with an anonymised profile. */
sealed class TimelineRestriction {
    /**
     * Also the value after any failed load other than 403 or 410.
     */
    object Unrestricted : TimelineRestriction()
    object BlockedForExternalUser : TimelineRestriction()
    object AnonymizedProfile : TimelineRestriction()
}
