package com.vallelix.module.data.model.api.response

import com.vallelix.module.data.model.error.ApiError

/**
 * The body of a refused API call: {"code": 1004, "message": "Not found"}. The code is read by
 * ErrorCodeTypeAdapter, so an unknown number arrives as UNKNOWN.
 */
data class ErrorResponse(
    val code: ApiError.Code? = null,
    val message: String? = null
)
