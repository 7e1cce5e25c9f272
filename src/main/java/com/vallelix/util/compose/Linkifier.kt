/*
 * Turns a plain string into an AnnotatedString whose visible text is unchanged, using Android's
 * Linkify to find web URLs, email addresses and phone numbers. Each match gets linkStyle plus a
 * string annotation holding the span's URL, and getUrl reads that URL back by character offset,
 * such as the one ClickableTextComposable reports on tap.
 */
package com.vallelix.util.compose

import android.text.SpannableString
import android.text.style.URLSpan
import android.text.util.Linkify

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.core.text.util.LinkifyCompat

fun String.linkify(linkStyle: SpanStyle): AnnotatedString {
    return AnnotatedString.Builder().apply {
        append(this@linkify)
        val androidSpannable = SpannableString(this@linkify)
        LinkifyCompat.addLinks(androidSpannable, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
        androidSpannable.getSpans(0, androidSpannable.length, URLSpan::class.java).forEach { span ->
            val spanStart = androidSpannable.getSpanStart(span)
            val spanEnd = androidSpannable.getSpanEnd(span)
            addStyle(linkStyle, spanStart, spanEnd)
            addStringAnnotation(URL_TAG, span.url, spanStart, spanEnd)
        }
    }.toAnnotatedString()
}

private const val URL_TAG = "URL"

/**
 * The query range is collapsed to the single offset, so this yields the first link covering it, or
 * null when no link does.
 */
fun AnnotatedString.getUrl(index: Int): String? = getStringAnnotations(URL_TAG, index, index).firstOrNull()?.item
