package com.vallelix.viewmodel.delegates.htmlbody

import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Result
import javax.inject.Inject

/** Taps in an HTML body (links, images), posted as actions into the view model that holds the body. */
interface HtmlBodyViewModelDelegate {
    fun onImageClicked(networkEid: String, messageEid: String, imageUrl: String)
    fun onLinkClicked(networkEid: String, url: String)

    class Impl @Inject constructor() : HtmlBodyViewModelDelegate {
        // Taps are dropped until the owning view model hands in its postAction.
        private var postAction: (Action) -> Unit = {}

        // The last function set wins; the view model that holds the body passes its own
        // postAction.
        fun setPostAction(postAction: (Action) -> Unit) {
            this.postAction = postAction
        }

        override fun onImageClicked(networkEid: String, messageEid: String, imageUrl: String) =
            postAction(HtmlBodyAction.ImageClicked(networkEid, messageEid, imageUrl))

        override fun onLinkClicked(networkEid: String, url: String) = postAction(HtmlBodyAction.LinkClicked(networkEid, url))
    }
}

/**
 * Only these two are turned into navigation by HtmlBodyInteractorDelegateCo.
 */
sealed class HtmlBodyAction : Action {
    data class ImageClicked(val networkEid: String, val messageEid: String, val imageUrl: String) : HtmlBodyAction()
    data class LinkClicked(val networkEid: String, val url: String) : HtmlBodyAction()
}

sealed class HtmlBodyResult : Result {
    /** Saving a file needs the storage permission first. */
    object RequestStoragePermission : HtmlBodyResult()
}
