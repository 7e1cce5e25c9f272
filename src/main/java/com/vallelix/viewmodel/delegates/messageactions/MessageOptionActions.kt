package com.vallelix.viewmodel.delegates.messageactions

import com.vallelix.module.data.model.api.request.MessageSettingsRequest
import com.vallelix.module.data.model.api.request.ReportRequest
import com.vallelix.module.data.model.domain.MessageModel
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.Job
import nl.vallelix.spar.R

/** The reports and blocks of a message's options, alike on every screen; the view model sends [report] and tells of it. */
interface MessageOptionActions {
    /** Sends [request] and shows [snackbar]. */
    fun report(networkEid: String, request: ReportRequest, snackbar: Int): Job

    /**
     * Reports and blocks send the same request type, told apart by its first argument and by
     * whether a message eid or a user eid is set.
     */
    fun reportMessage(networkEid: String, messageEid: String) =
        report(networkEid, ReportRequest("report", messageEid = messageEid), R.string.REPORT_SENT)

    fun reportUser(networkEid: String, userEid: String) = report(networkEid, ReportRequest("report", userEid = userEid), R.string.REPORT_SENT)

    fun blockMessage(networkEid: String, messageEid: String) =
        report(networkEid, ReportRequest("block", messageEid = messageEid), R.string.BLOCK_SENT)

    fun blockUser(networkEid: String, userEid: String) = report(networkEid, ReportRequest("block", userEid = userEid), R.string.BLOCK_SENT)

    /** A message screen's own settings options; the view model sends [changeSettings] and shows the message again. */
    interface Settings : MessageOptionActions {
        /** Sends [settings], shows the message again, then [snackbar] if given. */
        fun changeSettings(networkEid: String, messageEid: String, settings: MessageSettingsRequest, snackbar: Int? = null): Job

        // Each settings change sends a request with only its own field set.
        fun changeCommentable(networkEid: String, messageEid: String, commentable: Boolean) =
            changeSettings(networkEid, messageEid, MessageSettingsRequest(isCommentable = commentable))

        fun changeReactable(networkEid: String, messageEid: String, reactable: Boolean) =
            changeSettings(networkEid, messageEid, MessageSettingsRequest(isReactable = reactable))

        fun changeLocked(networkEid: String, messageEid: String, type: MessageModel.Type, locked: Boolean) =
            changeSettings(networkEid, messageEid, MessageSettingsRequest(isLocked = locked))

        // The snackbar text follows the new state, on or off.
        fun changeSubscribed(networkEid: String, messageEid: String, subscribed: Boolean) = changeSettings(
            networkEid, messageEid, MessageSettingsRequest(isSubscribed = subscribed),
            if (subscribed) R.string.NOTIFICATIONS_TURNED_ON else R.string.NOTIFICATIONS_TURNED_OFF
        )

        /** Pins until [until] (no end when null). */
        fun pin(networkEid: String, messageEid: String, until: LocalDateTime?, type: MessageModel.Type) = changeSettings(
            networkEid, messageEid,
            MessageSettingsRequest(isPinned = true, pinnedUntil = until?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli() ?: 0),
            R.string.MESSAGE_PINNED
        )

        // Unpinning sends no end time, only isPinned set to false.
        fun unpin(networkEid: String, messageEid: String) =
            changeSettings(networkEid, messageEid, MessageSettingsRequest(isPinned = false), R.string.MESSAGE_UNPINNED)
    }
}
