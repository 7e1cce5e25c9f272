package com.vallelix.viewmodel.delegates.messageactions

/** Why a screen could not be opened. */
sealed class ReasonNavigateFailed {
    /** The user was deleted; their profile is gone. */
    object UserAnonymized : ReasonNavigateFailed()
}
