/*
 * Shows either a single date, as month and day, or a date range, by switching between two child
 * layouts. Construction inflates the layout and assigns every lateinit view, so the setters work
 * once the view is built. Each setter makes one layout VISIBLE and the other GONE, so only the
 * mode of the latest call shows. A range can be given as month and day strings, which
 * formatMultiDate turns into text with a colored month, or as ready-made text that is shown as it
 * is.
 */
package com.vallelix.ui.view.customView

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.Locale
import nl.vallelix.spar.R

class SimpleDateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Assigned in init(); reading one before that throws UninitializedPropertyAccessException.
     */
    private lateinit var singleDateLinearLayout: LinearLayout
    private lateinit var multiDateLinearLayout: LinearLayout

    private lateinit var monthTextView: TextView
    private lateinit var dayTextView: TextView
    private lateinit var multiDateStartTextView: TextView
    private lateinit var multiDateEndTextView: TextView

    init {
        init()
    }

    private fun init() {
        inflate(context, R.layout.view_simple_date, this)

        singleDateLinearLayout = findViewById(R.id.singleDateLinearLayout)
        multiDateLinearLayout = findViewById(R.id.multiDateLinearLayout)

        monthTextView = findViewById(R.id.monthTextView)
        dayTextView = findViewById(R.id.dayTextView)

        multiDateStartTextView = findViewById(R.id.multiDateStartTextView)
        multiDateEndTextView = findViewById(R.id.multiDateEndTextView)
    }

    fun setDate(month: CharSequence, day: CharSequence) {
        singleDateLinearLayout.visibility = VISIBLE
        multiDateLinearLayout.visibility = GONE

        // The month is upper-cased with the device's default locale, and the day is shown
        // unchanged.
        monthTextView.text = month.toString().uppercase(Locale.getDefault())
        dayTextView.text = day
    }

    fun setDateRange(startMonth: String, startDay: String, endMonth: String, endDay: String) {
        singleDateLinearLayout.visibility = GONE
        multiDateLinearLayout.visibility = VISIBLE

        multiDateStartTextView.text = formatMultiDate(context, startMonth, startDay)
        multiDateEndTextView.text = formatMultiDate(context, endMonth, endDay)
    }

    /**
     * Unlike the string overload, this one adds no span or upper-casing, so any styling already in
     * the CharSequences is kept.
     */
    fun setDateRange(startDate: CharSequence, endDate: CharSequence) {
        singleDateLinearLayout.visibility = GONE
        multiDateLinearLayout.visibility = VISIBLE

        multiDateStartTextView.text = startDate
        multiDateEndTextView.text = endDate
    }

    companion object {
        fun formatMultiDate(context: Context, month: String, day: String): SpannableString {
            // The month color is read from resources on each call, so it follows the given
            // context's theme and configuration.
            val monthColor = ContextCompat.getColor(context, R.color.event_date_month_color)

            val text = "${month.uppercase(Locale.getDefault())} $day"
            val spannable = SpannableString(text)

            // For month "mar" and day "12", the text is "MAR 12" and the span covers indices 0 to
            // 3, coloring only the month.
            spannable.setSpan(ForegroundColorSpan(monthColor), 0, month.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            return spannable
        }
    }
}
