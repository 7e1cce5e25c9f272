package com.vallelix.viewmodel.delegates.messageactions

import com.vallelix.ui.navigation.NavigateTo
import com.vallelix.viewmodel.rx.Result

/**
 * Sealed, so a `when` over it must cover every result kind declared here.
 */
sealed class MessageDetailResult : Result {
    /** The screen is to open [navigateTo]. */
    data class Navigation(val navigateTo: NavigateTo) : MessageDetailResult()
}
