/*
 * Fetches a GIF's metadata on the IO dispatcher and builds a link preview. The address is the
 * metadata link, or the GIF's own URL when there is none.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.MessageService
import com.vallelix.module.data.model.domain.UrlMetaModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import com.vallelix.dagger.IoDispatcher
import javax.inject.Inject

/** The link preview of a picked GIF, from the server's GIF metadata. */
class LoadGiphyMetaUrlUseCase @Inject constructor(private val api: MessageService, @IoDispatcher private val dispatcher: CoroutineDispatcher) {
    suspend fun execute(giphyId: String): UrlMetaModel = withContext(dispatcher) {
        val gif = api.getGiphyMeta(giphyId)
        UrlMetaModel(gif.metaUrl ?: gif.url, gif.title, gif.url)
    }
}
