package com.vallelix.api.typeadapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.vallelix.module.data.model.error.ApiError
import java.io.IOException
import javax.inject.Inject

/**
 * API error codes travel as numbers, for example 1004 for NOT_FOUND. A number the app does not
 * know reads as UNKNOWN, so a new server code still gives an error the app can show.
 */
class ErrorCodeTypeAdapter @Inject constructor() : TypeAdapter<ApiError.Code?>() {
    @Throws(IOException::class)
    override fun write(jsonWriter: JsonWriter, code: ApiError.Code?) {
        if (code == null) {
            jsonWriter.nullValue()
        } else {
            // Written as the number, for example NOT_FOUND as 1004, so it reads back the same.
            jsonWriter.value(code.code)
        }
    }

    @Throws(IOException::class)
    override fun read(jsonReader: JsonReader): ApiError.Code? {
        return when (jsonReader.peek()) {
            // Numbers sent as text ("1004") are read the same way; other text is UNKNOWN.
            JsonToken.NUMBER, JsonToken.STRING -> {
                // nextString also reads a NUMBER token as text; "10.5" or "abc" give null and then
                // UNKNOWN.
                val code = jsonReader.nextString().toIntOrNull()
                code?.let { ApiError.Code.findByCode(it) } ?: ApiError.Code.UNKNOWN
            }
            // A JSON null stays null, so a missing code can be told apart from an unknown one.
            JsonToken.NULL -> {
                jsonReader.nextNull()
                null
            }
            else -> {
                // Objects and arrays are skipped whole, so the reader stays in step with the rest
                // of the body.
                jsonReader.skipValue()
                ApiError.Code.UNKNOWN
            }
        }
    }
}
