/*
 * Inflates a layout with two labels into itself and offers a setter for each label; the view as a
 * whole is clickable.
 */
package com.vallelix.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import nl.vallelix.spar.R

/** A list's filter as a tappable label: a prefix ("Showing") and the filter chosen. */
class FilterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val prefixView: TextView
    private val textView: TextView

    init {
        // inflate attaches the layout to this view, so the two ids are looked up among its own
        // children.
        inflate(context, R.layout.view_filter, this)
        prefixView = findViewById(R.id.filterPrefix)
        textView = findViewById(R.id.filterText)
        // Makes a click listener set on this view receive taps anywhere on the row, not just on
        // the labels.
        isClickable = true
    }

    fun setPrefix(prefix: CharSequence) {
        prefixView.text = prefix
    }

    fun setText(text: CharSequence) {
        textView.text = text
    }
}
