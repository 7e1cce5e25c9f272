package com.vallelix.api.interceptor

import com.google.gson.JsonObject
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.util.Logger
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.IOException
import javax.inject.Inject

/**
 * Sees every final answer (after TokenAuthenticator's retry). A refused call whose body is not
 * JSON, such as a proxy's HTML page for a 503 or an empty 404, gets the API's error body instead,
 * {"code": <ApiError code>, "message": "<HTTP message>"}, so ApiErrorMapper can always read an
 * ApiError from it. JSON bodies pass untouched. Every refusal is logged as a breadcrumb.
 *
 * It throws nothing but the IOException of the call itself: OkHttp crashes the app on any other
 * exception thrown from an interceptor of an enqueued call.
 */
class ResponseInterceptor @Inject constructor() : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // Successful answers pass untouched and are not logged.
        if (response.isSuccessful) return response

        // Only the path is logged, so query parameters stay out of breadcrumbs.
        Logger.logBreadcrumbs(TAG, "${request.method} ${request.url.encodedPath} answered ${response.code}")
        val body = response.body
        // Any JSON subtype counts, such as "problem+json"; its body is left for ApiErrorMapper to
        // read.
        if (body != null && body.contentType()?.subtype?.contains("json") == true) return response

        // The replaced body is closed so that its connection is released.
        body?.close()
        val error = JsonObject().apply {
            addProperty("code", codeForStatus(response.code).code)
            // An empty reason phrase, as in HTTP/2 answers, becomes for example "HTTP 503".
            addProperty("message", response.message.ifEmpty { "HTTP ${response.code}" })
        }
        // The status code is kept, so isSuccessful and Retrofit's HttpException still see the
        // refusal.
        return response.newBuilder()
            .body(error.toString().toResponseBody(JSON))
            .build()
    }

    companion object {
        private const val TAG = "ResponseInterceptor"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** The ApiError code for an HTTP status that came without the API's own code. */
        @JvmStatic
        fun codeForStatus(status: Int): ApiError.Code = when (status) {
            401 -> ApiError.Code.INVALID_TOKEN
            403 -> ApiError.Code.FORBIDDEN
            404 -> ApiError.Code.NOT_FOUND
            422 -> ApiError.Code.VALIDATION_FAILED
            // All three gateway statuses share one code.
            502, 503, 504 -> ApiError.Code.SERVER_DOWN
            else -> ApiError.Code.UNKNOWN
        }
    }
}
