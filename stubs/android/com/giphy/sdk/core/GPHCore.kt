// Stand-in for the Giphy SDK (not served by the registries here): GIFs come from the app's own backend
// (GET gifs and gifs/{id} on the API address of the app's Environment setting) instead of Giphy's service.
package com.giphy.sdk.core

import android.os.Handler
import android.os.Looper
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.models.MediaResponse
import com.giphy.sdk.ui.Giphy
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

object GPHCore {

    /** Looks a GIF up by id; [callback] runs on the main thread. */
    fun gifById(id: String, callback: (MediaResponse?, Throwable?) -> Unit) = fetch("gifs/" + URLEncoder.encode(id, "UTF-8"), {
        MediaResponse(media(JSONObject(it)))
    }, callback)

    /** GIFs whose title matches [query]. */
    fun search(query: String, callback: (List<Media>?, Throwable?) -> Unit) = fetch("gifs?query=" + URLEncoder.encode(query, "UTF-8"), { body ->
        JSONArray(body).let { a -> (0 until a.length()).map { media(a.getJSONObject(it)) } }
    }, callback)

    private fun media(o: JSONObject) = Media(o.getString("id"), o.optString("title"), Media.Images(Media.Image(o.optString("url"))))

    private fun <T> fetch(path: String, parse: (String) -> T, callback: (T?, Throwable?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        thread {
            val result = runCatching {
                val connection = URL(Giphy.baseUrl() + path).openConnection() as HttpURLConnection
                try {
                    if (connection.responseCode != 200) error("GIF service answered ${connection.responseCode}")
                    parse(connection.inputStream.bufferedReader().readText())
                } finally {
                    connection.disconnect()
                }
            }
            main.post { callback(result.getOrNull(), result.exceptionOrNull()) }
        }
    }
}
