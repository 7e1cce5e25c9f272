/*
 * Works like the e-mail entry, with a calling-code button placed before the text field. A tap on
 * the button asks the listener for a code, passing the view's tag (its generated id) and the
 * current code. The chosen code comes back through onIddReceived. That method stores the code in
 * the entry and reports an edit end, the same signal the field sends when it loses focus.
 */
package com.vallelix.feature.settings.profile.view

import android.content.Context
import android.widget.Button
import com.vallelix.module.data.model.api.response.UserResponse
import nl.vallelix.spar.R

/** A phone number entry: its country calling code (chosen elsewhere, see [PhoneDataRequestedListener]) and number. */
class TelephoneInputView(context: Context) : SettingsInputView(context, PHONE) {

    private var entry = UserResponse.TelephoneNumber()
    private var updateListener: SettingsEntryUpdateListener<UserResponse.TelephoneNumber, SettingsInputView>? = null
    private var phoneDataRequestedListener: PhoneDataRequestedListener? = null

    private val iddButton = Button(context).apply { id = R.id.telephoneInputIdd }

    init {
        // The button is added before addFields, so it comes first in the horizontal row.
        addView(iddButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addFields()
        valueEditText.setHint(R.string.SETTINGS_CONTACT_PHONE_HINT)
        valueEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) updateListener?.onEntryEditStart(this, entry) else updateListener?.onEntryEditEnd(this)
        }
        clearButton.setOnClickListener { updateListener?.onEntryCleared(this, entry) }
        // The tag holds the view's generated id, so the result can find this view again. A missing
        // code is sent as "".
        iddButton.setOnClickListener { phoneDataRequestedListener?.onIddCodeRequested(tag as Int, getEntry().iddCode.orEmpty()) }
    }

    fun update(number: UserResponse.TelephoneNumber) {
        entry = number
        // With no code, the button shows the "none" text.
        iddButton.text = number.iddCode ?: context.getString(R.string.SETTINGS_CONTACT_IDD_NONE)
        setValue(number.value)
    }

    /** The entry as shown now. */
    fun getEntry() = entry.copy(value = value)

    fun setUpdateListener(listener: SettingsEntryUpdateListener<UserResponse.TelephoneNumber, SettingsInputView>) {
        updateListener = listener
    }

    fun setPhoneDataRequestedListener(listener: PhoneDataRequestedListener) {
        phoneDataRequestedListener = listener
    }

    /** The chosen calling code: shown and saved. */
    fun onIddReceived(idd: String?) {
        // getEntry runs first so the number typed while choosing is kept. For example, a typed
        // "612345678" plus a chosen "+31" stores both in the entry.
        entry = getEntry().copy(iddCode = idd)
        iddButton.text = idd
        updateListener?.onEntryEditEnd(this)
    }

    interface PhoneDataRequestedListener {
        fun onIddCodeRequested(callingViewId: Int, selectedCountryCode: String)
    }
}
