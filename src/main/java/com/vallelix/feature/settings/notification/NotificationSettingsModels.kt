package com.vallelix.feature.settings.notification

import com.vallelix.module.data.model.api.response.NotificationTypeResponse
import com.vallelix.module.data.model.domain.NotificationItem
import com.vallelix.usecase.model.notification.NotificationSettings

/** The host's toolbar follows the screen on top. */
interface TitleListener {
    fun updateTitle(title: String)
}

/** Moves between the notification settings screens inside their host. */
interface OpenFragmentListener {
    /**
     * A null type can be passed where the screen shows no single group of kinds.
     */
    fun openFragment(screen: SettingsScreen, type: SettingsType?)
    fun openDnd()
    fun openNotificationDiagnostics()
    fun openGroupNotifications()
}

/** The notification settings lists: the overview, and the switches of one [SettingsType]. */
enum class SettingsScreen { NOTIFICATIONS, NOTIFICATION_TYPES }

/** A group of notification kinds, with the kinds it holds. */
enum class SettingsType(val types: List<NotificationTypeResponse>) {
    /**
     * Flipping a group's switch covers each kind listed here, so a kind belongs in exactly one
     * group.
     */
    UPDATES(listOf(NotificationTypeResponse.NEW_UPDATE, NotificationTypeResponse.NEW_COMMENT, NotificationTypeResponse.MENTION)),
    EVENTS(listOf(NotificationTypeResponse.NEW_EVENT, NotificationTypeResponse.EVENT_REMINDER)),
    CHAT(listOf(NotificationTypeResponse.NEW_CHAT_MESSAGE))
}

/** A row of the overview that opens another screen: a group of kinds, do not disturb, diagnostics. */
enum class NotificationSection(val settingsType: SettingsType?) {
    UPDATES(SettingsType.UPDATES), EVENTS(SettingsType.EVENTS), CHAT(SettingsType.CHAT), DND(null), DIAGNOSTICS(null), GROUPS(null)
}

/** The rows of a notification settings list. */
sealed class NotificationSettingUiModel {
    data class NotificationItemUiModel(val item: NotificationItem, val text: String, val enabled: Boolean) : NotificationSettingUiModel()
    data class NotificationSectionUiModel(val type: NotificationSection, val title: String, val subTitle: String?) : NotificationSettingUiModel()
    data class PrivacyLevelUiModel(val level: NotificationSettings.PrivacyLevel, val title: String, val levelText: String?) : NotificationSettingUiModel()
}
