package com.vallelix.extensions

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAccessor
import java.util.Date
import java.util.Locale

/** "Jan 5, 2026" in the user's locale; formats dates, date-times, zoned times and instants. */
val DATE_FORMATTER_MONTH_DAY_YEAR: DateTimeFormatter = localizedFormatter("MMMdyyyy")

/** "Jan 5" in the user's locale. */
val DATE_FORMATTER_MONTH_DAY: DateTimeFormatter = localizedFormatter("MMMd")

/**
 * The locale and zone are read once, when the top-level vals are set up. A later change of device
 * locale or zone shows only after the process restarts. The zone lets an Instant be formatted,
 * since it has no date fields of its own.
 */
private fun localizedFormatter(skeleton: String): DateTimeFormatter =
    DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton))
        .withZone(ZoneId.systemDefault())

/**
 * The locale sets the AM/PM marker. Parsing needs the same pattern, so 24-hour text does not parse
 * with is24Hour false.
 */
private fun hourMinuteFormatter(is24Hour: Boolean): DateTimeFormatter =
    DateTimeFormatter.ofPattern(if (is24Hour) "HH:mm" else "h:mm a", Locale.getDefault())

/** "14:30" or "2:30 PM". */
fun formatHourMinute(time: LocalTime, is24Hour: Boolean): String = time.format(hourMinuteFormatter(is24Hour))

/** The time in a text made by [formatHourMinute] with the same [is24Hour]. */
fun toLocalTimeHourMinute(text: String, is24Hour: Boolean): LocalTime =
    LocalTime.parse(text.trim(), hourMinuteFormatter(is24Hour))

/** "Jan 5, 2026 14:30" (or "2:30 PM"). */
fun LocalDateTime.formatDateAndHourMinute(is24Hour: Boolean): String =
    "${format(DATE_FORMATTER_MONTH_DAY_YEAR)} ${formatHourMinute(toLocalTime(), is24Hour)}"

/** "Jan 5, 2026" for a date, date-time, zoned time or instant. */
fun TemporalAccessor.formatMonthDayAndYear(): String = DATE_FORMATTER_MONTH_DAY_YEAR.format(this)

/**
 * Goes through Instant, so the date shown is in the device's time zone.
 */
fun Date.formatMonthDayAndYear(): String = toInstant().formatMonthDayAndYear()

/** Whether this falls on today's date. */
fun LocalDateTime.isToday(): Boolean = toLocalDate() == LocalDate.now()

/** Whether this moment has passed. */
fun Date.isPast(): Boolean = before(Date())

/** This local date-time in the device's time zone, as a [Date]. */
fun LocalDateTime.toDate(): Date = Date.from(atZone(ZoneId.systemDefault()).toInstant())

/**
 * A short date for people: "Jan 5" this year, "Jan 5, 2025" in another year, with the time
 * ("Jan 5, 14:30") when [withTime].
 */
fun Instant.beautify(context: Context, withTime: Boolean = false): String {
    var flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
    // The time follows the device's 12/24-hour setting, not an is24Hour flag.
    if (withTime) flags = flags or DateUtils.FORMAT_SHOW_TIME
    return DateUtils.formatDateTime(context, toEpochMilli(), flags)
}
