/*
 * Scales and positions the drawable through the image matrix so it covers the view's frame,
 * cropping it rather than letterboxing it, centred horizontally and anchored to the top or bottom
 * edge. The anchor is read once from styled attributes at construction. Each time the frame is
 * set, setFrame computes the scale from the frame and intrinsic sizes and passes the scaled sizes
 * to translateByMatrixType, which adds the offset.
 */
package com.vallelix.ui.view

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import kotlin.math.max

import nl.vallelix.vallelix.R

class CroppingImageView: AppCompatImageView {

    /**
     * Maps the integer attribute to an anchor; fromValue falls back to TOP_CENTER for any unlisted
     * value.
     */
    private enum class MatrixCropType(private val value: Int) {
        TOP_CENTER(0),
        BOTTOM_CENTER(1);

        companion object {
            fun fromValue(value: Int): MatrixCropType {
                return entries.find { it.value == value } ?: TOP_CENTER
            }
        }
    }

    private var matrixType: MatrixCropType = MatrixCropType.TOP_CENTER

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        attrs?.let {
            val a =
                context.theme.obtainStyledAttributes(it, R.styleable.CroppingImageView, 0, 0)
            try {
                // Reads the first attribute of the styleable, defaulting to 0 (TOP_CENTER) when it
                // is unset; recycle sits in finally so the TypedArray is released even if reading
                // throws.
                matrixType = MatrixCropType.fromValue(a.getInteger(0, 0))
            } finally {
                a.recycle()
            }
        }
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        drawable?.let {
            val frameWidth: Float = (r - l).toFloat()
            val frameHeight: Float = (b - t).toFloat()
            val bitmapWidth: Float = it.intrinsicWidth.toFloat()
            val bitmapHeight: Float = it.intrinsicHeight.toFloat()

            // Scale up only when the frame is larger than the image, so that it gets cropped rather than letterboxed
            val scale = if (frameWidth > bitmapWidth || frameHeight > bitmapHeight) {
                // Example: a 1080x600 frame over a 540x400 image gives max(2.0, 1.5) = 2, so the
                // image becomes 1080x800 and covers both dimensions.
                max(frameWidth / bitmapWidth, frameHeight / bitmapHeight)
            } else 1f
            val imageMatrix = imageMatrix

            imageMatrix.setScale(scale, scale, 0f, 0f)
            translateByMatrixType(
                imageMatrix,
                frameWidth,
                bitmapWidth * scale,
                frameHeight,
                bitmapHeight * scale
            )
            this.imageMatrix = imageMatrix
        }
        return super.setFrame(l, t, r, b)
    }

    private fun translateByMatrixType(
        imageMatrix: Matrix,
        frameWidth: Float,
        scaledWidth: Float,
        frameHeight: Float,
        scaledHeight: Float
    ) {
        when (matrixType) {
            MatrixCropType.TOP_CENTER ->
                imageMatrix.postTranslate((frameWidth - scaledWidth) / 2, 0f)
            // In the 1080x800 example with a 600-high frame, the y offset is 600 - 800 = -200, so
            // the top 200 px are cropped; TOP_CENTER keeps y at 0 and crops the bottom instead.
            MatrixCropType.BOTTOM_CENTER ->
                imageMatrix.postTranslate((frameWidth - scaledWidth) / 2, frameHeight - scaledHeight)
        }
    }
}
