package com.vallelix.feature.settings.profile.view

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import nl.vallelix.spar.R

/**
 * An editable contact entry: its text field and a button that clears (removes) the entry. Editing
 * ends when the field loses focus. Each view has its own id, also kept as its tag, so a result
 * for it (such as a chosen calling code) finds it again.
 */
abstract class SettingsInputView(context: Context, inputType: Int) : LinearLayout(context) {

    protected val valueEditText = EditText(context).apply {
        id = R.id.settingsInputValue
        this.inputType = inputType
        setSingleLine()
    }

    protected val clearButton = ImageButton(context).apply {
        id = R.id.settingsInputClear
        setImageResource(R.drawable.ic_clear_default)
        setBackgroundResource(0)
    }

    init {
        // A fresh id for each view. The tag repeats it so it can travel in an intent and be
        // matched to the result.
        id = generateViewId()
        tag = id
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Not called from this init: subclasses call it after adding any view that must come first.
     */
    protected fun addFields() {
        addView(valueEditText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(clearButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    protected fun setValue(value: String) {
        // Text is never replaced while the user is typing, and an equal value is not set again.
        // The clear button is hidden, keeping its space, for an empty value.
        if (!valueEditText.hasFocus() && valueEditText.text.toString() != value) valueEditText.setText(value)
        clearButton.visibility = if (value.isEmpty()) INVISIBLE else VISIBLE
    }

    /**
     * Trimmed, so getEntry never holds surrounding spaces.
     */
    protected val value: String get() = valueEditText.text.toString().trim()

    companion object {
        const val PHONE = InputType.TYPE_CLASS_PHONE
        const val EMAIL = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }
}
