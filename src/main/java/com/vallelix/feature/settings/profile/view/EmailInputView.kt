/*
 * Holds the EmailAddress last given to update. It reports gaining or losing focus, and
 * clear-button taps, to the listener together with that stored entry. getEntry merges the field's
 * current trimmed text into the stored entry, keeping all its other values from the last update.
 */
package com.vallelix.feature.settings.profile.view

import android.content.Context
import com.vallelix.module.data.model.api.response.UserResponse
import nl.vallelix.spar.R

/** An e-mail address entry. */
class EmailInputView(context: Context) : SettingsInputView(context, EMAIL) {

    private var entry = UserResponse.EmailAddress()
    private var updateListener: SettingsEntryUpdateListener<UserResponse.EmailAddress, SettingsInputView>? = null

    init {
        addFields()
        valueEditText.setHint(R.string.SETTINGS_CONTACT_EMAIL_HINT)
        valueEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) updateListener?.onEntryEditStart(this, entry) else updateListener?.onEntryEditEnd(this)
        }
        // The stored entry is passed, not the edited text, so the value is the one last set by
        // update.
        clearButton.setOnClickListener { updateListener?.onEntryCleared(this, entry) }
    }

    fun update(email: UserResponse.EmailAddress) {
        entry = email
        setValue(email.value)
    }

    /** The entry as shown now. */
    fun getEntry() = entry.copy(value = value)

    fun setUpdateListener(listener: SettingsEntryUpdateListener<UserResponse.EmailAddress, SettingsInputView>) {
        updateListener = listener
    }
}
