/*
 * Renders a single icon-font glyph into a square bitmap drawable. The glyph is either looked up by
 * name through string resources or passed in directly.
 */
package com.vallelix.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import nl.vallelix.spar.R

class FontAwesome(val context: Context) {

    fun createDrawableFromName(
        name: String,
        dps: Float,
        textSize: Float
    ): Drawable =
        createDrawableFromUnicode(unicodeFromName(name), dps, textSize)

    fun createDrawableFromUnicode(
        unicode: String,
        dps: Float,
        textSize: Float
    ): Drawable {
        val size = UiUtils.convertDpsToPixels(context, dps)

        val paint = Paint().apply {
            textAlign = Paint.Align.CENTER
            // The text size is applied as given in pixels and is not converted from dps like the
            // bitmap size.
            this.textSize = textSize
            typeface = TypefaceUtils.getTypefaceAwesome(context)
        }

        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val x = canvas.width / 2
        // Sets a baseline that centres the glyph vertically. Ascent is negative, so with height
        // 48, ascent -30 and descent 8 the baseline is 24 + 11 = 35.
        val y = (canvas.height / 2 - (paint.descent() + paint.ascent()) / 2 ).toInt()
        canvas.drawText(unicode, x.toFloat(), y.toFloat(), paint)

        return BitmapDrawable(context.resources, bitmap)
    }

    private fun unicodeFromName(name: String): String {
        val resources = context.resources
        val packageName = context.packageName
        // "arrow-left" becomes the resource name fa_arrow_left. getIdentifier returns 0 when no
        // such string exists, and then the solid-circle glyph is used instead.
        val resourceId = name.replace("-", "_").let { "fa_$it" }
        val resIdentifier = resources.getIdentifier(resourceId, "string", packageName)
        return if (resIdentifier > 0) context.getString(resIdentifier) else context.getString(R.string.fa_circle_solid)
    }
}
