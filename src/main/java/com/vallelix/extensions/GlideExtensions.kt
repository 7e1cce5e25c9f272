package com.vallelix.extensions

import android.content.Context
import com.bumptech.glide.RequestBuilder

/**
 * Loads [fallbackUrl] instead when [url] can't be loaded (a small preview that isn't ready yet
 * falls back to the full picture). Nothing changes without a distinct fallback.
 */
@Suppress("UNUSED_PARAMETER")
fun <T> RequestBuilder<T>.fallback(context: Context, url: String?, fallbackUrl: String?): RequestBuilder<T> =
    if (fallbackUrl.isNullOrEmpty() || fallbackUrl == url) this else error(clone().load(fallbackUrl))
