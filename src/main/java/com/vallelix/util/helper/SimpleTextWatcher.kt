/*
 * Lets a listener override only the TextWatcher callbacks it needs, while the others stay no-ops.
 */
package com.vallelix.util.helper

import android.text.Editable
import android.text.TextWatcher

/** A [TextWatcher] whose callbacks do nothing unless overridden. */
interface SimpleTextWatcher : TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(editable: Editable) = Unit
}
