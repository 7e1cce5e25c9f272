/*
 * Loads one custom page through the service, converts it to the domain model and turns any
 * exception into the API error mapper's result.
 */
package com.vallelix.usecase

import com.vallelix.api.ApiErrorMapper
import com.vallelix.api.webservice.CustomPageService
import com.vallelix.module.data.model.domain.CustomPageModel
import javax.inject.Inject

/** Reads a custom page with its blocks from the server. */
class FetchCustomPageUseCase @Inject constructor(
    private val customPageService: CustomPageService,
    private val apiErrorMapper: ApiErrorMapper
) {
    suspend fun execute(networkEid: String, pageEid: String): CustomPageModel = try {
        customPageService.getPage(networkEid, pageEid).toModel()
    } catch (e: Exception) {
        // The mapped error is thrown in place of the original, so callers see only mapped errors.
        throw apiErrorMapper.map(e)
    }
}
