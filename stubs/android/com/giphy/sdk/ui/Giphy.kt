// Stand-in for the Giphy SDK (not served by the registries here): only the members the app calls.
package com.giphy.sdk.ui

import android.content.Context
import com.giphy.sdk.ui.themes.GPHTheme
import com.vallelix.dagger.modules.NetworkModule

object Giphy {
    private var context: Context? = null

    /**
     * apiKey is ignored in this stub, unlike the Giphy SDK, which sends it with its requests.
     */
    fun configure(context: Context, apiKey: String) {
        this.context = context.applicationContext
    }

    /** The app's backend (its Environment setting) serves the GIFs. */
    internal fun baseUrl(): String = NetworkModule.getEnvironment(checkNotNull(context) { "Giphy.configure first" }).apiBaseUrl
}

enum class GPHContentType { recents, emoji, gif, sticker, text }

class GPHSettings {
    var theme: GPHTheme = GPHTheme.Light
    var stickerColumnCount: Int = 2
    var mediaTypeConfig: Array<GPHContentType> = arrayOf(GPHContentType.gif)
}
