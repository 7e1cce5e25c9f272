// Stand-in for the Giphy SDK (not served by the registries here): only the members the app calls.
package com.giphy.sdk.core.models

/** A GIF: its id, title and the address of its image. */
data class Media(val id: String, val title: String? = null, val images: Images = Images(Image(null))) {
    data class Images(val original: Image?)
    data class Image(val gifUrl: String?)
}

data class MediaResponse(val data: Media?)
