/*
 * Forwards a successful Giphy pick from the markdown edit panel to the activity's view model with
 * the message id and model type; other results are ignored.
 */
package com.vallelix.feature.compose.message

import com.vallelix.feature.giphy.GiphyResult

internal class InitMarkdownEditPanelGiphyCallback(private val activity: ComposeMessageActivity) : (GiphyResult) -> Unit {
    override fun invoke(result: GiphyResult) {
        if (result is GiphyResult.Success) {
            val media = result.media
            activity.viewModel.giphySelected(
                activity.messageEid,
                media,
                activity.messageModelType
            )
        }
    }
}
