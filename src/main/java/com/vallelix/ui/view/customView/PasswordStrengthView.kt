/*
 * Shows a password strength meter: a progress bar plus optional title and description labels. The
 * constructor inflates the layout and binds the three public child views. Callers usually drive it
 * through render, which colors the bar's progress layer, sets the level and text, then toggles
 * each label; the companion constants name progress levels from 0 to 100.
 */
package com.vallelix.ui.view.customView

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import com.vallelix.extensions.empty
import com.vallelix.extensions.setVisible
import nl.vallelix.spar.R

class PasswordStrengthView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ConstraintLayout(context, attrs, defStyle) {

    val progressBar: ProgressBar
    val titleTextView: TextView
    val descriptionTextView: TextView

    init {
        // Attaching the inflated children to this view lets the findViewById calls below resolve
        // them, so those calls must come after this one.
        LayoutInflater.from(context).inflate(R.layout.password_strength_view, this, true)

        progressBar = findViewById(R.id.passwordStrengthBar)
        titleTextView = findViewById(R.id.passwordStrengthTitleTextview)
        descriptionTextView = findViewById(R.id.passwordStrengthDescriptionTextview)
    }

    fun setPasswordStrengthColor(@ColorInt color: Int) {
        // Only the android.R.id.progress layer is tinted, leaving the track alone; if the drawable
        // isn't a LayerDrawable or lacks that layer, the receiver is null and nothing changes.
        val progressDrawable = progressBar.progressDrawable
        (progressDrawable as? LayerDrawable)?.findDrawableByLayerId(android.R.id.progress).apply {
            // API 29 and up use BlendModeColorFilter with SRC_ATOP; older releases use the
            // PorterDuff SRC_IN filter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this?.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
            } else {
                @Suppress("DEPRECATION")
                this?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    fun render(
        title: String = String.empty(),
        description: String = String.empty(),
        progress: Int,
        @ColorInt color: Int,
        shouldShowPasswordStrengthTitle: Boolean,
        shouldShowPasswordStrengthDescription: Boolean
    ) {
        // Every call sets color, level, both texts and both visibilities, so nothing from an
        // earlier render carries over.
        setPasswordStrengthColor(color)
        progressBar.progress = progress
        titleTextView.text = title
        descriptionTextView.text = description
        titleTextView.setVisible(shouldShowPasswordStrengthTitle)
        descriptionTextView.setVisible(shouldShowPasswordStrengthDescription)
    }

    companion object {
        /**
         * Named levels for render's progress argument, from empty to full.
         */
        const val STRENGTH_EMPTY = 0
        const val STRENGTH_TOO_SHORT = 25
        const val STRENGTH_VERY_WEAK = 50
        const val STRENGTH_WEAK = 75
        const val STRENGTH_STRONG = 100
    }
}
