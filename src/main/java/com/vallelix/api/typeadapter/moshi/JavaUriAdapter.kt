package com.vallelix.api.typeadapter.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.net.URI

/**
 * Moshi's counterpart of JavaNetURITypeAdapter: java.net.URI travels as text, and spaces inside it
 * become %20 before parsing, because URI rejects a raw space.
 */
class JavaUriAdapter {
    @ToJson
    fun toJson(uri: URI): String = uri.toString()

    /**
     * Only spaces are escaped; other characters URI rejects still throw URISyntaxException.
     */
    @FromJson
    fun fromJson(text: String): URI = URI(text.trim().replace(" ", "%20"))
}
