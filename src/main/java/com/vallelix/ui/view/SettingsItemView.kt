/*
 * Inflates a row layout into itself and keeps its title, subtitle, switch and arrow. Callers fill
 * in the texts and choose the visible end indicator with setIndicator.
 */
package com.vallelix.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import nl.vallelix.spar.R

/** A settings row: a title, an optional subtitle, and a switch, an arrow or nothing at its end. */
class SettingsItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * NONE hides both the switch and the arrow.
     */
    enum class Indicator { SWITCH, ARROW, NONE }

    private val title: TextView
    private val subtitle: TextView
    private val switch: SwitchCompat
    private val arrow: ImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_settings_item, this, true)
        title = findViewById(R.id.itemSettingTitle)
        subtitle = findViewById(R.id.itemSettingSubtitle)
        switch = findViewById(R.id.itemSettingSwitch)
        arrow = findViewById(R.id.itemSettingArrow)
    }

    fun setTitle(text: String?) {
        title.text = text
    }

    fun setSubtitle(text: String?) {
        subtitle.text = text
        // Null or empty text removes the subtitle (GONE), so the title has the row to itself; any
        // other text shows it again.
        subtitle.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setChecked(checked: Boolean) {
        // Sets only the switch's state; it stays hidden unless setIndicator chose SWITCH.
        switch.isChecked = checked
    }

    fun setIndicator(indicator: Indicator) {
        // Both visibilities are set together, so at most one indicator shows.
        switch.visibility = if (indicator == Indicator.SWITCH) View.VISIBLE else View.GONE
        arrow.visibility = if (indicator == Indicator.ARROW) View.VISIBLE else View.GONE
    }
}
