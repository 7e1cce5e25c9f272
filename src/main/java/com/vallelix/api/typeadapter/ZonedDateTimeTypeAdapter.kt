package com.vallelix.api.typeadapter

import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import javax.inject.Inject

/**
 * Date-times travel as ISO-8601 text with an offset, for example "2024-05-01T10:00:00+02:00";
 * a zone id in brackets after the offset is kept when present. They are written with the offset
 * only, which reads back as the same instant.
 */
class ZonedDateTimeTypeAdapter @Inject constructor() : TypeAdapter<ZonedDateTime?>() {
    @Throws(IOException::class)
    override fun write(jsonWriter: JsonWriter, zonedDateTime: ZonedDateTime?) {
        if (zonedDateTime == null) {
            jsonWriter.nullValue()
        } else {
            // ISO_OFFSET_DATE_TIME leaves out a bracketed zone id, so
            // "...+01:00[Europe/Amsterdam]" is written as "...+01:00".
            jsonWriter.value(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(zonedDateTime))
        }
    }

    @Throws(IOException::class)
    override fun read(jsonReader: JsonReader): ZonedDateTime? {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull()
            return null
        }
        val text = jsonReader.nextString()
        // Empty text is how some endpoints say "no date".
        if (text.isBlank()) return null
        return try {
            // Text without an offset, such as "2024-05-01T10:00:00", fails to parse.
            ZonedDateTime.parse(text.trim(), DateTimeFormatter.ISO_ZONED_DATE_TIME)
        } catch (e: DateTimeParseException) {
            // Rethrown as JsonParseException, the failure Gson callers expect, with the text for
            // the log.
            throw JsonParseException("Not an ISO-8601 date-time: $text", e)
        }
    }
}
