/*
 * Compound view that lets the user pick a date and an hour and exposes the result as
 * chosenDateTime. Tapping the prompt or the date text opens a date dialog, tapping the time text
 * opens a time dialog, and the clear icon resets the value to null. Every path, including outside
 * calls to updateTime, goes through setChoosenDate, which first refreshes the visible text and
 * then stores the value.
 */
package com.vallelix.ui.view

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.vallelix.extensions.DATE_FORMATTER_MONTH_DAY_YEAR
import com.vallelix.extensions.formatHourMinute
import com.vallelix.extensions.setVisible

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

import nl.vallelix.spar.R

class DateHourPickerLayout : LinearLayout {

    /**
     * Used as the hour when a date is picked before any time exists, and as the time dialog's
     * initial selection: 18:00.
     */
    private val defaultTime: LocalTime = LocalTime.of(18, 0)

    private lateinit var dateHourPickerTextView: TextView
    private lateinit var dateHourPickerChoosenDate: TextView
    private lateinit var dateHourPickerChoosenTime: TextView
    private lateinit var dateHourPickerClearTimeAndDate: ImageView
    private lateinit var dateHourPickerChooseDateTimeContainer: LinearLayout

    /**
     * Null means nothing is chosen; only this class can change it, always through setChoosenDate.
     */
    var chosenDateTime: LocalDateTime? = null
        private set

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    /**
     * Runs after whichever constructor is used, so the layout is inflated and the lateinit views
     * are assigned before any listener or showDateTime can touch them.
     */
    init {
        inflate(context, R.layout.layout_date_hour_picker, this)
        orientation = VERTICAL

        dateHourPickerTextView = findViewById(R.id.dateHourPickerTextView)
        dateHourPickerChoosenDate = findViewById(R.id.dateHourPickerChoosenDate)
        dateHourPickerChoosenTime = findViewById(R.id.dateHourPickerChoosenTime)
        dateHourPickerClearTimeAndDate = findViewById(R.id.dateHourPickerClearTimeAndDate)
        dateHourPickerChooseDateTimeContainer = findViewById(R.id.dateHourPickerChooseDateTimeContainer)

        dateHourPickerTextView.setOnClickListener {
            showDatePicker()
        }

        dateHourPickerChoosenDate.setOnClickListener {
            showDatePicker()
        }

        dateHourPickerChoosenTime.setOnClickListener {
            showHourPicker()
        }

        dateHourPickerClearTimeAndDate.setOnClickListener {
            setChoosenDate(null)
        }
    }

    private fun setChoosenDate(dateTime: LocalDateTime?) {
        showDateTime(dateTime)
        chosenDateTime = dateTime
    }

    private fun getChosenDate(): LocalDateTime? {
        return chosenDateTime
    }

    fun updateTime(newChosenDateTime: LocalDateTime?) {
        setChoosenDate(newChosenDateTime)
    }

    private fun showHourPicker() {
        TimePickerDialog(
            context,
            R.style.DatePickerTheme,
            { _, hour, minutes ->
                val time = LocalTime.of(hour, minutes)
                // Keeps the already chosen date and replaces only its time.
                setChoosenDate(LocalDateTime.of(getChosenDate()?.toLocalDate(), time))
            },
            defaultTime.hour, defaultTime.minute,
            DateFormat.is24HourFormat(context)
        ).apply {
            show()
        }
    }

    private fun showDatePicker() {
        val now = LocalDate.now()
        val picker = DatePickerDialog(
            context, R.style.DatePickerTheme, { _, year, monthOfYear, dayOfMonth ->
                val date = LocalDate.of(year, monthOfYear + 1, dayOfMonth)
                // Changing the date keeps any time chosen earlier; otherwise it falls back to
                // 18:00.
                val hour: LocalTime = getChosenDate()?.toLocalTime() ?: defaultTime
                setChoosenDate(LocalDateTime.of(date, hour))
            },
            now.year,
            now.monthValue - 1,
            now.dayOfMonth
        )
        // Setting the current instant as the minimum makes days before today unselectable.
        picker.datePicker.minDate = Instant.now().toEpochMilli()
        picker.show()
    }

    private fun showDateTime(dateTime: LocalDateTime?) {
        // For null, only the prompt is shown. For a value, the prompt is hidden and the formatted
        // date and time are shown, using 24-hour format when the device setting asks for it.
        if (dateTime == null) {
            dateHourPickerTextView.setVisible(true)
            dateHourPickerChooseDateTimeContainer.setVisible(false)
        } else {
            dateHourPickerTextView.setVisible(false)
            dateHourPickerChoosenDate.text = dateTime.format(DATE_FORMATTER_MONTH_DAY_YEAR)
            dateHourPickerChoosenTime.text =
                formatHourMinute(dateTime.toLocalTime(), DateFormat.is24HourFormat(context))
            dateHourPickerChooseDateTimeContainer.setVisible(true)
        }
    }
}
