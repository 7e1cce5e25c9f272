/*
 * Converts java.time.Instant to and from JSON as a whole number of epoch seconds, with JSON null
 * for a missing instant.
 */
package com.vallelix.api.typeadapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.time.Instant
import javax.inject.Inject

class InstantTypeAdapter @Inject constructor() : TypeAdapter<Instant?>() {
    @Throws(IOException::class)
    override fun write(jsonWriter: JsonWriter, instant: Instant?) {
        // Only whole seconds are written, so fractions are dropped: an instant of 1.9 seconds
        // after the epoch is written as 1.
        if (instant == null || jsonWriter.value(instant.epochSecond) == null) {
            jsonWriter.nullValue()
        }
    }

    @Throws(IOException::class)
    override fun read(jsonReader: JsonReader): Instant? {
        var parsedInstant: Instant? = null
        // Any token other than a number must be JSON null, since nextNull consumes only a null
        // token.
        if (jsonReader.hasNext()) {
            if (jsonReader.peek() === JsonToken.NUMBER) {
                parsedInstant = Instant.ofEpochSecond(jsonReader.nextLong())
            } else {
                jsonReader.nextNull()
            }
        }

        return parsedInstant
    }
}
