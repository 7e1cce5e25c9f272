/*
 * Writes java.net.URI as its string form and parses it back from a JSON string, with JSON null for
 * a null URI.
 */
package com.vallelix.api.typeadapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.net.URI
import javax.inject.Inject

class JavaNetURITypeAdapter @Inject constructor() : TypeAdapter<URI?>() {
    @Throws(IOException::class)
    override fun write(out: JsonWriter, uri: URI?) {
        if (uri != null) {
            out.value(uri.toString())
        } else {
            out.nullValue()
        }
    }

    @Throws(IOException::class)
    override fun read(reader: JsonReader): URI? {
        var obtainedUri: URI? = null
        if (reader.hasNext()) {
            // Spaces are not allowed unescaped in a URI, so they become %20 before parsing, e.g.
            // "a b.png" becomes "a%20b.png"; other illegal characters still make URI() throw
            // URISyntaxException.
            var uri = reader.nextString().trim()
            if (uri.contains(" ")) {
                uri = uri.replace(" ", "%20")
            }

            obtainedUri = URI(uri)
        }

        return obtainedUri
    }
}
