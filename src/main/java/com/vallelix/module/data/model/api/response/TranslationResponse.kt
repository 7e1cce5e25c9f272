package com.vallelix.module.data.model.api.response

/** A message's text in the user's language. */
data class TranslationResponse(val title: String? = null, val body: String? = null, val isHtml: Boolean = false)
