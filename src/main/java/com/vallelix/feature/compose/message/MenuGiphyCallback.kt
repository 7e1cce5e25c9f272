/*
 * Handles a Giphy result picked from the menu by passing successful media to the activity's view
 * model; cancelled and error results change nothing.
 */
package com.vallelix.feature.compose.message

import com.vallelix.feature.giphy.GiphyResult
import com.vallelix.module.data.model.domain.MessageModel

internal class MenuGiphyCallback(private val activity: ComposeMessageActivity) : (GiphyResult) -> Unit {
    override fun invoke(result: GiphyResult) {
        when (result) {
            is GiphyResult.Success -> {
                // Unlike the markdown panel callback, this one converts the activity's legacy
                // messageType through MessageModel.Type.fromLegacy.
                activity.viewModel.giphySelected(
                    activity.messageEid,
                    result.media,
                    MessageModel.Type.fromLegacy(activity.messageType)
                )
            }
            is GiphyResult.Cancelled, is GiphyResult.Error -> {
                // do nothing
            }
        }
    }
}
