package com.vallelix.api.typeadapter

import android.net.Uri
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import javax.inject.Inject

/**
 * Android Uris travel as their string form. Unlike java.net.URI, Uri.parse accepts any text, so
 * nothing is escaped here; empty text reads as null.
 */
class UriTypeAdapter @Inject constructor() : TypeAdapter<Uri?>() {
    @Throws(IOException::class)
    override fun write(out: JsonWriter, uri: Uri?) {
        if (uri != null) {
            out.value(uri.toString())
        } else {
            out.nullValue()
        }
    }

    @Throws(IOException::class)
    override fun read(reader: JsonReader): Uri? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // Surrounding whitespace is dropped, so "  " reads as null.
        val uri = reader.nextString().trim()
        return if (uri.isEmpty()) null else Uri.parse(uri)
    }
}
