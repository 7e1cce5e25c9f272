package com.vallelix.controller.adapter.delegates

import com.vallelix.ui.models.Message

/**
 * Shared listener that ignores every message, for callers that need a non-null handler.
 */
object UpdateTileDelegateMessageNoOp : (Message) -> Unit {
    override fun invoke(it: Message) {
        // no implementation
    }
}
