/*
 * Wraps the Giphy SDK picker dialog as a Kotlin Flow. initialize configures the SDK with the key.
 * Each collection of showGiphyDialog builds settings, shows a fresh GiphyDialogFragment and turns
 * its listener callbacks into one GiphyResult before the flow completes.
 */
package com.vallelix.feature.giphy

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.GPHSettings
import com.giphy.sdk.ui.Giphy
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.views.GiphyDialogFragment
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

object GiphyManager {

    private const val GIPHY_API_KEY = "YOUR_GIPHY_API_KEY"

    /**
     * Sets the content tabs the dialog offers, through mediaTypeConfig.
     */
    private val supportedContentTypes = arrayOf(
        GPHContentType.recents,
        GPHContentType.emoji,
        GPHContentType.gif,
        GPHContentType.sticker,
        GPHContentType.text,
    )

    /** Initialize the Giphy SDK. */
    fun initialize(context: Context) {
        Giphy.configure(context, GIPHY_API_KEY)
    }


    /**
     * Show the Giphy GIF picker dialog.
     *
     * @param fragmentManager The FragmentManager to show the dialog in
     * @return A flow emitting [GiphyResult.Success] for a selected GIF or [GiphyResult.Cancelled] when dismissed
     */
    fun showGiphyDialog(fragmentManager: FragmentManager): Flow<GiphyResult> = callbackFlow {
        val settings = GPHSettings().apply {
            theme = GPHTheme.Light
            stickerColumnCount = 3
            mediaTypeConfig = supportedContentTypes
        }

        val fragment = GiphyDialogFragment.newInstance(settings)

        // The first callback to run decides the result: once close() has run, later trySend calls
        // fail, so a dismissal after a selection emits nothing more.
        fragment.gifSelectionListener = object : GiphyDialogFragment.GifSelectionListener {
            override fun didSearchTerm(term: String) { }

            override fun onGifSelected(media: Media, s: String?, selectedContentType: GPHContentType) {
                trySend(GiphyResult.Success(media))
                close()
                fragment.dismiss()
            }

            override fun onDismissed(selectedContentType: GPHContentType) {
                trySend(GiphyResult.Cancelled)
                close() // Close the flow when dismissed
            }
        }
        fragment.show(fragmentManager, "giphy_dialog")

        // Keeps the flow open until a callback closes it or the collector is cancelled; either way
        // the dialog is dismissed.
        awaitClose {
            fragment.dismiss()
        }
    }
}
