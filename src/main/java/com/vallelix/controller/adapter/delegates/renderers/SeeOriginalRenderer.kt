/*
 * Switches between a "see original" link and a "see translation" link depending on whether the
 * item carries a translation. The icon and label are looked up once inside the given view. Each
 * render sets both links' visibility and tints the icon. When the flag is enabled, it also sets
 * the SEE_ORIGINAL label and wires clicks to pass the item to the callback.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.Translatable

import nl.vallelix.spar.R

class SeeOriginalRenderer<T : Translatable>(
    private val context: Context,
    view: View?,
    private val seeTranslationsView: LinearLayout? = null,
    private val seeOriginalView: LinearLayout? = null,
    private val seeOriginalClickListener: (Message) -> Unit = {},
    private val translationVisibilityEnabled: Boolean = false
) : Renderer<T> {

    // Both lookups are null when view is null or lacks the id, so every later use is null-safe.
    private val seeTranslationImageView: ImageView? = view?.findViewById(R.id.seeTranslationImageView)
    private val seeTranslationTextView: TextView? = view?.findViewById(R.id.seeTranslationTextView)

    override
    fun render(item: T) {
        // The original link shows exactly when a translation exists. The translate link needs the
        // flag on and no translation, so at most one of the two is visible.
        seeOriginalView?.visibility = if (item.translation != null) View.VISIBLE else View.GONE
        seeTranslationsView?.visibility = if (translationVisibilityEnabled && item.translation == null) View.VISIBLE else View.GONE
        val colorStateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.dodger_blue))
        seeTranslationImageView?.imageTintList = colorStateList
        // Label, color and click wiring are applied only when enabled. Otherwise the label is
        // hidden just below.
        if (translationVisibilityEnabled) {
            seeTranslationTextView?.text = context.getString(R.string.SEE_ORIGINAL)
            seeTranslationTextView?.setTextColor(colorStateList)
            seeOriginalView?.setOnClickListener { seeOriginalClickListener(item) }
        }
        seeTranslationTextView?.setVisible(translationVisibilityEnabled)
    }
}
