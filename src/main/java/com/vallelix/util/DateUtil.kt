package com.vallelix.util

import android.content.Context
import android.text.format.DateUtils
import nl.vallelix.spar.R
import java.time.Clock
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import javax.inject.Inject

/** Date and time texts in the user's locale and time zone. */
class DateUtil internal constructor(private val context: Context, private val clock: Clock) {

    /**
     * Uses the system clock in the default zone; the internal constructor takes any Clock.
     */
    @Inject
    constructor(context: Context) : this(context, Clock.systemDefaultZone())

    /**
     * How long ago [millis] (epoch milliseconds) was: "Just now" under a minute, then "5 min.
     * ago", "3 hr. ago", "2 days ago", and the date itself after a week.
     */
    fun timeSince(millis: Long): String {
        val now = clock.millis()
        // A time after now gives a negative difference, so it skips "Just now" and gets the
        // relative text.
        if (now - millis in 0 until DateUtils.MINUTE_IN_MILLIS) return context.getString(R.string.DATE_JUST_NOW)
        return DateUtils.getRelativeTimeSpanString(
            millis,
            now,
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        ).toString()
    }

    /**
     * Both formatters fix the zone when the class loads; a later change of the device zone is not
     * picked up.
     */
    companion object {
        /** Medium date, e.g. "Jan 12, 2026"; formats dates, date-times, zoned times and instants. */
        @JvmField
        val DATE_FORMAT_LOCALIZED: DateTimeFormatter =
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault())

        /** Short time, e.g. "4:05 PM" or "16:05"; formats times, date-times, zoned times and instants. */
        @JvmField
        val TIME_FORMAT_LOCALIZED: DateTimeFormatter =
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault())
    }
}
