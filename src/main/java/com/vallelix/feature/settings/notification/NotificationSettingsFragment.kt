/*
 * Shows a RecyclerView whose rows are rebuilt from the shared view model's settings each time its
 * state changes. Depending on the screen argument, the rows are either the overview or one group's
 * switches. Switch flips and privacy choices go to the view model, which saves them. Taps on
 * overview sections go to the host through OpenFragmentListener, which opens the next screen. The
 * host's title follows through TitleListener. Both listeners are taken from the context on attach
 * and dropped on detach, so with a host lacking them, taps and titles do nothing.
 */
package com.vallelix.feature.settings.notification

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.error.ErrorHandler
import com.vallelix.module.data.model.api.response.NotificationTypeResponse
import com.vallelix.module.data.model.domain.NotificationItem
import com.vallelix.usecase.model.notification.NotificationSettings
import com.vallelix.util.argument
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ItemNotificationSettingBinding

/**
 * A notification settings list: the overview (groups of kinds, do not disturb, privacy level,
 * diagnostics) or the switches of one group. Changes are saved on the server.
 */
class NotificationSettingsFragment : Fragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private var networkEid: String by argument()
    /**
     * Chooses which rows rowsOf builds.
     */
    private var screen: SettingsScreen by argument()
    /**
     * Null for the overview; on NOTIFICATION_TYPES it must be set, since rowsOf asserts it.
     */
    private var type: SettingsType? by argument()

    /**
     * Set in onViewCreated before any row exists, so the adapter's callbacks can rely on it.
     */
    private lateinit var viewModel: NotificationSettingsViewModel
    /**
     * Belongs to the fragment, so a recreated list view gets the same adapter and its rows.
     */
    private val adapter = Adapter()
    private var openFragmentListener: OpenFragmentListener? = null
    private var titleListener: TitleListener? = null

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
        openFragmentListener = context as? OpenFragmentListener
        titleListener = context as? TitleListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            id = R.id.notificationSettingsList
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = this@NotificationSettingsFragment.adapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A group screen shows that group's title, and the overview shows the general one.
        titleListener?.updateTitle(getString(type?.let(::titleOf) ?: R.string.SETTINGS_NOTIFICATIONS_TITLE))
        // Shared by the host's screens, so a change made in a group shows in the overview on return.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory)[NotificationSettingsViewModel::class.java]
        viewModel.observeUiState(viewLifecycleOwner) { state ->
            state.settings?.let { adapter.submit(rowsOf(it)) }
            state.error.get(state)?.let { ErrorHandler.handleError(activity, it) }
        }
        // A new fragment always reads. A recreated one reads only if the shared view model has
        // neither read a device nor sent a change yet.
        if (savedInstanceState == null) viewModel.load() else viewModel.loadIfNeeded()
    }

    override fun onDetach() {
        openFragmentListener = null
        titleListener = null
        super.onDetach()
    }

    private fun rowsOf(settings: NotificationSettings): List<NotificationSettingUiModel> = when (screen) {
        // Keeps only this group's items, one switch each, in the order the settings list them.
        SettingsScreen.NOTIFICATION_TYPES -> settings.items.filter { it.type in type!!.types }.map {
            NotificationSettingUiModel.NotificationItemUiModel(it, getString(textOf(it)), it.enabled)
        }
        SettingsScreen.NOTIFICATIONS -> SettingsType.values().map { group ->
            val on = settings.items.count { it.type in group.types && it.enabled }
            NotificationSettingUiModel.NotificationSectionUiModel(
                NotificationSection.values().first { it.settingsType == group },
                getString(titleOf(group)),
                getString(R.string.SETTINGS_NOTIFICATIONS_ON_COUNT, on, group.types.size)
            )
        } + listOf(
            NotificationSettingUiModel.NotificationSectionUiModel(NotificationSection.DND, getString(R.string.SETTINGS_NOTIFICATIONS_ITEM_DND_TITLE), null),
            NotificationSettingUiModel.PrivacyLevelUiModel(
                settings.privacyLevel,
                getString(R.string.SETTINGS_NOTIFICATIONS_PRIVACY_LEVEL),
                resources.getStringArray(R.array.SETTINGS_NOTIFICATIONS_PRIVACY_LEVELS)[settings.privacyLevel.ordinal]
            ),
            NotificationSettingUiModel.NotificationSectionUiModel(NotificationSection.DIAGNOSTICS, getString(R.string.SETTINGS_NOTIFICATIONS_DIAGNOSTICS), null),
            NotificationSettingUiModel.NotificationSectionUiModel(NotificationSection.GROUPS, getString(R.string.SETTINGS_NOTIFICATIONS_GROUPS), null)
        )
    }

    /**
     * The three group sections fall to the else branch and open that group's switch list.
     */
    private fun openSection(section: NotificationSection) {
        when (section) {
            NotificationSection.DND -> openFragmentListener?.openDnd()
            NotificationSection.DIAGNOSTICS -> openFragmentListener?.openNotificationDiagnostics()
            NotificationSection.GROUPS -> openFragmentListener?.openGroupNotifications()
            else -> openFragmentListener?.openFragment(SettingsScreen.NOTIFICATION_TYPES, section.settingsType)
        }
    }

    private fun choosePrivacyLevel(current: NotificationSettings.PrivacyLevel) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.SETTINGS_NOTIFICATIONS_PRIVACY_LEVEL)
            .setSingleChoiceItems(R.array.SETTINGS_NOTIFICATIONS_PRIVACY_LEVELS, current.ordinal) { dialog, which ->
                viewModel.setPrivacyLevel(NotificationSettings.PrivacyLevel.values()[which])
                dialog.dismiss()
            }
            .show()
    }

    private inner class Adapter : RecyclerView.Adapter<NotificationSettingItemViewHolder>() {
        /**
         * Replaced whole by submit; notifyDataSetChanged then rebinds every row.
         */
        private var rows: List<NotificationSettingUiModel> = emptyList()

        fun submit(rows: List<NotificationSettingUiModel>) {
            this.rows = rows
            notifyDataSetChanged()
        }

        /**
         * A switch report equal to the item's stored state is dropped, so no save is sent for it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NotificationSettingItemViewHolder(
            ItemNotificationSettingBinding.inflate(LayoutInflater.from(parent.context), parent, false),
            { item: NotificationItem, enabled: Boolean -> if (item.enabled != enabled) viewModel.setEnabled(item, enabled) },
            ::openSection,
            ::choosePrivacyLevel
        )

        override fun onBindViewHolder(holder: NotificationSettingItemViewHolder, position: Int) = holder.bindTo(rows[position])

        override fun getItemCount() = rows.size
    }

    companion object {
        /**
         * These whens have no else, so a new SettingsType or notification type needs a branch here
         * to compile.
         */
        private fun titleOf(type: SettingsType) = when (type) {
            SettingsType.UPDATES -> R.string.SETTINGS_NOTIFICATIONS_UPDATES
            SettingsType.EVENTS -> R.string.SETTINGS_NOTIFICATIONS_EVENTS
            SettingsType.CHAT -> R.string.SETTINGS_NOTIFICATIONS_CHAT
        }

        private fun textOf(item: NotificationItem) = when (item.type) {
            NotificationTypeResponse.NEW_UPDATE -> R.string.NOTIFICATION_TYPE_NEW_UPDATE
            NotificationTypeResponse.NEW_COMMENT -> R.string.NOTIFICATION_TYPE_NEW_COMMENT
            NotificationTypeResponse.MENTION -> R.string.NOTIFICATION_TYPE_MENTION
            NotificationTypeResponse.NEW_EVENT -> R.string.NOTIFICATION_TYPE_NEW_EVENT
            NotificationTypeResponse.EVENT_REMINDER -> R.string.NOTIFICATION_TYPE_EVENT_REMINDER
            NotificationTypeResponse.NEW_CHAT_MESSAGE -> R.string.NOTIFICATION_TYPE_NEW_CHAT_MESSAGE
        }

        /**
         * NOTIFICATION_TYPES needs a non-null type; the overview is opened with null.
         */
        fun newInstance(networkEid: String, screen: SettingsScreen, type: SettingsType?): Fragment =
            NotificationSettingsFragment().apply {
                this.networkEid = networkEid
                this.screen = screen
                this.type = type
            }
    }
}
