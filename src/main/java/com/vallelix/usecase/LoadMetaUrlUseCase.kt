package com.vallelix.usecase

import android.util.Patterns
import com.vallelix.module.data.model.domain.UrlMetaModel
import javax.inject.Inject

/** The preview of the first link in a body: its address and host (null when the body has no link). */
class LoadMetaUrlUseCase @Inject constructor() {
    fun execute(body: CharSequence): UrlMetaModel? {
        val matcher = Patterns.WEB_URL.matcher(body)
        // Only the first match counts; a body with no match gives null.
        if (!matcher.find()) return null
        val url = matcher.group()
        val host = android.net.Uri.parse(if (url.contains("://")) url else "https://$url").host
        return UrlMetaModel(url, host, null)
    }
}
