package com.vallelix.feature.giphy

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Convenience extension for [FragmentActivity]. Shows Giphy dialog and passes the result to the given [onResult]. */
fun FragmentActivity.launchGiphySelection(onResult: (GiphyResult) -> Unit) {
    // Collection lasts until the flow closes on dismissal. If this scope is cancelled first, the
    // flow's awaitClose dismisses the dialog.
    lifecycleScope.launch {
        GiphyManager.showGiphyDialog(supportFragmentManager).collect {
            onResult(it)
        }
    }
}

/** Convenience extension for [Fragment]. See [FragmentActivity.launchGiphySelection]. */
fun Fragment.launchGiphySelection(onResult: (GiphyResult) -> Unit) {
    // Tied to the view lifecycle, so collection stops when the view is destroyed, even if the
    // fragment instance survives.
    viewLifecycleOwner.lifecycleScope.launch {
        // The child manager nests the dialog under this fragment rather than its host activity.
        GiphyManager.showGiphyDialog(childFragmentManager).collect {
            onResult(it)
        }
    }
}
