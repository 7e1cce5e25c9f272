package com.vallelix.viewmodel.delegates.messageactions

import javax.inject.Inject

/** The message actions a view model can share; the task lists use none yet. */
interface MessageActionsViewModelDelegate {
    /**
     * Has no members; it only gives an injectable implementation where a delegate is expected.
     */
    class Impl @Inject constructor() : MessageActionsViewModelDelegate
}
