/*
 * Binds one row of the notification settings list to one of three NotificationSettingUiModel
 * variants, all drawn in the same SettingsItemView. Item rows get a switch, section rows an arrow
 * and privacy-level rows no indicator. Row clicks go to the section or privacy-level callback, and
 * switch toggles go through onCheckedChanged to switchListener. Both read the model stored by the
 * latest bindTo, so they act on the row as it is shown now.
 */
package com.vallelix.feature.settings.notification

import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.module.data.model.domain.NotificationItem
import com.vallelix.ui.view.SettingsItemView
import com.vallelix.usecase.model.notification.NotificationSettings
import nl.vallelix.spar.R
import nl.vallelix.vallelix.databinding.ItemNotificationSettingBinding

class NotificationSettingItemViewHolder(
    private val binding: ItemNotificationSettingBinding,
    private val switchListener: (NotificationItem, Boolean) -> Unit,
    clickListener: (NotificationSection) -> Unit,
    privacyLevelClickListener: (NotificationSettings.PrivacyLevel) -> Unit
) : RecyclerView.ViewHolder(binding.root),
    CompoundButton.OnCheckedChangeListener {

    /**
     * Looked up by id under the row's root view; the holder registers itself as this switch's
     * change listener for item rows.
     */
    private val itemSettingsSwitch: SwitchCompat = binding.root.findViewById(R.id.itemSettingSwitch)

    init {
        // Set once for the holder's lifetime but reads item at click time, so it follows
        // rebinding. Item rows fall to else, so a row click does nothing and only the switch acts.
        // A click before the first bindTo would throw, because item is still unset.
        itemView.setOnClickListener {
            when (val model = item) {
                is NotificationSettingUiModel.NotificationSectionUiModel -> clickListener(model.type)
                is NotificationSettingUiModel.PrivacyLevelUiModel -> privacyLevelClickListener(model.level)
                else -> Unit
            }
        }
    }

    /**
     * Declared after init, but it is only read inside the click lambda, so the order does not
     * matter.
     */
    private lateinit var item: NotificationSettingUiModel

    fun bindTo(item: NotificationSettingUiModel) {
        this.item = item
        when (item) {
            is NotificationSettingUiModel.NotificationItemUiModel -> {
                binding.notificationSettingItemView.setTitle(item.text)
                // Cleared explicitly so a recycled holder doesn't keep a subtitle from a section
                // or privacy-level row it showed before.
                binding.notificationSettingItemView.setSubtitle(null)
                binding.notificationSettingItemView.setChecked(item.enabled)
                itemSettingsSwitch.setOnCheckedChangeListener(this)
                binding.notificationSettingItemView.setIndicator(SettingsItemView.Indicator.SWITCH)
            }

            is NotificationSettingUiModel.NotificationSectionUiModel -> {
                binding.notificationSettingItemView.setTitle(item.title)
                binding.notificationSettingItemView.setSubtitle(item.subTitle)
                binding.notificationSettingItemView.setIndicator(SettingsItemView.Indicator.ARROW)
            }
            is NotificationSettingUiModel.PrivacyLevelUiModel -> {
                binding.notificationSettingItemView.setTitle(item.title)
                binding.notificationSettingItemView.setSubtitle(item.levelText)
                binding.notificationSettingItemView.setIndicator(SettingsItemView.Indicator.NONE)
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The cast throws ClassCastException unless the bound model is a NotificationItemUiModel.
        // Only item rows attach this listener in bindTo.
        val item = item as NotificationSettingUiModel.NotificationItemUiModel
        switchListener(item.item, isChecked)
    }
}
