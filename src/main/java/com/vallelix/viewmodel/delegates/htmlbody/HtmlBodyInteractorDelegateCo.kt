/*
 * Maps HTML-body tap actions to navigation results and drops every other action type. An image tap
 * opens the images screen with just that one image at index 0, and a link tap opens its url.
 */
package com.vallelix.viewmodel.delegates.htmlbody

import com.vallelix.ui.navigation.NavigateToImagesScreen
import com.vallelix.ui.navigation.NavigateToUrl
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Result
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

/** Turns the taps of an HTML body into navigation: an image opens full screen, a link opens its url. */
class HtmlBodyInteractorDelegateCo @Inject constructor() {

    /**
     * The image's name is the text after the last slash of its url; for example, .../a/photo.png
     * gives photo.png, and a url with no slash is used whole.
     */
    fun actionProcessor(actions: Flow<Action>): Flow<Result> = actions.filterIsInstance<HtmlBodyAction>().map { action ->
        MessageDetailResult.Navigation(
            when (action) {
                is HtmlBodyAction.ImageClicked ->
                    NavigateToImagesScreen(0, listOf(action.imageUrl), listOf(action.imageUrl.substringAfterLast('/')))
                is HtmlBodyAction.LinkClicked -> NavigateToUrl(action.url)
            }
        )
    }
}
