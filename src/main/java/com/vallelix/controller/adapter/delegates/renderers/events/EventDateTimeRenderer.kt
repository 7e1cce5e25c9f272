/*
 * Each render updates just one of the four views, chosen by model.type, so a full refresh takes
 * four calls. All four views share one click listener, which has to tell them apart by the view it
 * receives.
 */
package com.vallelix.controller.adapter.delegates.renderers.events

import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import com.vallelix.extensions.DATE_FORMATTER_MONTH_DAY_YEAR
import com.vallelix.extensions.formatHourMinute
import java.time.LocalDateTime

/** The composer's four date and time buttons; the times are hidden for an all-day event. */
class EventDateTimeRenderer(
    private val startDate: View,
    private val startTime: View,
    private val endDate: View,
    private val endTime: View,
    listener: View.OnClickListener,
) {
    init {
        listOf(startDate, startTime, endDate, endTime).forEach { it.setOnClickListener(listener) }
    }

    fun render(model: EventDateTimeRendererModel) {
        val view = when (model.type) {
            EventDateTimeType.START_DATE -> startDate
            EventDateTimeType.START_TIME -> startTime
            EventDateTimeType.END_DATE -> endDate
            EventDateTimeType.END_TIME -> endTime
        } as TextView
        val isTime = model.type == EventDateTimeType.START_TIME || model.type == EventDateTimeType.END_TIME
        // For an all-day event, START_TIME and END_TIME are hidden while the date views stay
        // visible.
        view.visibility = if (isTime && model.isAllDay) View.GONE else View.VISIBLE
        // A null dateTime leaves the view empty. Times follow the device's 24-hour setting; dates
        // use the month-day-year formatter.
        view.text = model.dateTime?.let {
            if (isTime) formatHourMinute(it.toLocalTime(), DateFormat.is24HourFormat(view.context))
            else it.format(DATE_FORMATTER_MONTH_DAY_YEAR)
        }.orEmpty()
    }

    data class EventDateTimeRendererModel(val type: EventDateTimeType, val dateTime: LocalDateTime?, val isAllDay: Boolean)

    enum class EventDateTimeType { START_DATE, START_TIME, END_DATE, END_TIME }
}
