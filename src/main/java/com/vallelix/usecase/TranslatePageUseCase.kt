/*
 * Fetches one custom page's translation for a network and rethrows any failure as whatever
 * apiErrorMapper.map returns, so callers meet one error form.
 */
package com.vallelix.usecase

import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.CustomPageService
import com.vallelix.module.data.model.api.response.TranslationResponse
import javax.inject.Inject

/** Asks the server for a custom page in the user's language. */
class TranslatePageUseCase @Inject constructor(
    private val customPageService: CustomPageService,
    private val apiErrorMapper: ApiErrorMapper
) {
    suspend fun execute(networkEid: String, pageEid: String): TranslationResponse = try {
        customPageService.getPageTranslation(networkEid, pageEid)
    } catch (e: Exception) {
        throw apiErrorMapper.map(e)
    }
}
