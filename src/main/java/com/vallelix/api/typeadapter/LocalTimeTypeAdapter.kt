/*
 * Maps java.time.LocalTime to and from its ISO text form such as "10:15:30", with JSON null
 * standing for a missing time.
 */
package com.vallelix.api.typeadapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.time.LocalTime
import javax.inject.Inject

class LocalTimeTypeAdapter @Inject constructor() : TypeAdapter<LocalTime>() {
    @Throws(IOException::class)
    override fun read(jsonReader: JsonReader): LocalTime? {
        return if (jsonReader.hasNext()) {
            if (jsonReader.peek() === JsonToken.STRING) {
                // The text must follow the ISO local time format; "10:15" and "10:15:30.5" parse,
                // while other text throws DateTimeParseException.
                LocalTime.parse(jsonReader.nextString())
            } else {
                // A token that is not a string must be JSON null, since nextNull consumes only a
                // null token.
                jsonReader.nextNull()
                null
            }
        } else {
            null
        }
    }

    @Throws(IOException::class)
    override fun write(jsonWriter: JsonWriter, localTime: LocalTime?) {
        // toString leaves out zero seconds, so 10:15:00 is written as "10:15", which read parses
        // back to the same time.
        if (localTime == null || jsonWriter.value(localTime.toString()) == null) {
            jsonWriter.nullValue()
        }
    }
}
