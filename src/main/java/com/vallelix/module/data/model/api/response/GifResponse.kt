package com.vallelix.module.data.model.api.response

/** A GIF of the server's GIF service; [metaUrl] is the page to link in a message. */
data class GifResponse(val id: String = "", val title: String? = null, val url: String = "", val metaUrl: String? = null)
