package com.vallelix.module.data.model.domain

/** The preview of a link found in a message body. */
data class UrlMetaModel(val url: String, val title: String?, val imageUrl: String?)
