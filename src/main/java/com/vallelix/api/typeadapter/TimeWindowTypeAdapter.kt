package com.vallelix.api.typeadapter

import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.vallelix.module.data.model.api.response.MessageResponse
import java.io.IOException
import javax.inject.Inject

/**
 * A message's time window travels as an object with ISO-8601 "start" and "end", for example
 * {"start": "2024-05-01T10:00:00+02:00", "end": "2024-05-01T12:00:00+02:00"}. A window without an
 * end is a moment: it ends when it starts. A window without a start, or ending before it starts, is
 * refused, so the app never shows an event that runs backwards.
 */
class TimeWindowTypeAdapter @Inject constructor(
    private val zonedDateTimeTypeAdapter: ZonedDateTimeTypeAdapter
) : TypeAdapter<MessageResponse.TimeWindow?>() {
    @Throws(IOException::class)
    override fun write(jsonWriter: JsonWriter, timeWindow: MessageResponse.TimeWindow?) {
        if (timeWindow == null) {
            jsonWriter.nullValue()
            return
        }
        // A moment is written with its end equal to its start, which reads back the same.
        jsonWriter.beginObject()
        jsonWriter.name(START)
        zonedDateTimeTypeAdapter.write(jsonWriter, timeWindow.start)
        jsonWriter.name(END)
        zonedDateTimeTypeAdapter.write(jsonWriter, timeWindow.end)
        jsonWriter.endObject()
    }

    @Throws(IOException::class)
    override fun read(jsonReader: JsonReader): MessageResponse.TimeWindow? {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull()
            return null
        }
        // Keys may come in any order, and when one repeats the last value wins.
        var start: java.time.ZonedDateTime? = null
        var end: java.time.ZonedDateTime? = null
        jsonReader.beginObject()
        while (jsonReader.hasNext()) {
            // Unknown keys are skipped, so new server fields do not break reading.
            when (jsonReader.nextName()) {
                // An empty start string reads as null and is then refused below.
                START -> start = zonedDateTimeTypeAdapter.read(jsonReader)
                END -> end = zonedDateTimeTypeAdapter.read(jsonReader)
                else -> jsonReader.skipValue()
            }
        }
        jsonReader.endObject()

        if (start == null) throw JsonParseException("Time window without a start")
        // Without an end the window is a moment: a start at 10:00 gives 10:00 to 10:00.
        val windowEnd = end ?: start
        // Compared as instants, and equal ends pass. 10:00+02:00 to 09:30+01:00 passes, since that
        // end is 10:30+02:00.
        if (windowEnd.isBefore(start)) throw JsonParseException("Time window ends before it starts: $start - $windowEnd")
        return MessageResponse.TimeWindow(start, windowEnd)
    }

    private companion object {
        const val START = "start"
        const val END = "end"
    }
}
