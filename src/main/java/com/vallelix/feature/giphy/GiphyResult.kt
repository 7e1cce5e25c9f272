package com.vallelix.feature.giphy

import androidx.fragment.app.FragmentActivity
import com.giphy.sdk.core.models.Media

/** The outcome of the GIF picker. */
sealed class GiphyResult {
    /**
     * Carries the Giphy Media that was picked.
     */
    data class Success(val media: Media) : GiphyResult()
    object Cancelled : GiphyResult()
    /**
     * The picker failed; the throwable says why.
     */
    data class Error(val error: Throwable) : GiphyResult()
}

/** Shows the GIF picker over [activity]; see [FragmentActivity.launchGiphySelection]. */
fun launchGiphySelection(activity: FragmentActivity, onResult: (GiphyResult) -> Unit) = activity.launchGiphySelection(onResult)
