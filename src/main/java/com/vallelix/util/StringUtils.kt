/*
 * Strips the underline from link spans in place, keeping each link's address and range; text that
 * is not a Spannable is left unchanged.
 */
package com.vallelix.util

import android.text.Spannable
import android.text.TextPaint
import android.text.style.URLSpan

object StringUtils {
    /** Shows the links of [text] (a Spannable) without underlines. */
    @JvmStatic
    fun removeUnderlines(text: CharSequence) {
        if (text !is Spannable) return
        text.getSpans(0, text.length, URLSpan::class.java).forEach { span ->
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            // Removing the original first leaves no second URLSpan on the range to draw an
            // underline.
            text.removeSpan(span)
            text.setSpan(object : URLSpan(span.url) {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
