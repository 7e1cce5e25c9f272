package com.vallelix.controller.web_app

import org.json.JSONArray

/** Reads the values web apps pass to the app's screens. */
object VallelixAppApiBridge {
    @JvmStatic
    fun getStringListFromJsonArray(array: JSONArray): ArrayList<String> =
        (0 until array.length()).mapTo(ArrayList()) { array.getString(it) }
}
