/*
 * Tints an ImageView's drawable with the color from the tint XML attribute, or with grey_icon when
 * that attribute is absent.
 */
package com.vallelix.ui.view.customView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import nl.vallelix.spar.R
import nl.vallelix.vallelix.R.styleable

class TintedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // Recycling in finally releases the TypedArray even if reading the color throws.
        val typedArray = context.theme.obtainStyledAttributes(attrs, styleable.TintedImageView, 0, 0)

        try {
            val tintColor = typedArray.getColor(
                styleable.TintedImageView_tint,
                ContextCompat.getColor(context, R.color.grey_icon)
            )
            setTintColor(tintColor)
        } finally {
            typedArray.recycle()
        }
    }

    /**
     * mutate() gives this view its own drawable state, so the tint doesn't reach other users of
     * that drawable. With no drawable set, nothing happens, and the color isn't stored for a
     * drawable set later.
     */
    fun setTintColor(tintColor: Int) {
        val drawable = drawable
        drawable?.let {
            DrawableCompat.setTint(it.mutate(), tintColor)
        }
    }
}
