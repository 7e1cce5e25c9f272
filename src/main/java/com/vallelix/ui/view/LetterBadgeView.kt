package com.vallelix.ui.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView

/** A small round badge with a few letters (a count), on a background of the given colour. */
class LetterBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    init {
        // The letters stay centred in the round background.
        gravity = Gravity.CENTER
        // setBackgroundPaint casts the background to GradientDrawable, so replacing it with
        // another kind makes that cast fail. A view that is not square draws an ellipse.
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    }

    fun setLetters(letters: String) {
        text = letters
    }

    fun setBackgroundPaint(@ColorInt color: Int) {
        (background as GradientDrawable).setColor(color)
    }
}
